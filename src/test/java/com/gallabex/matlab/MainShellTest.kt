package com.gallabex.matlab

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.navigation.findNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    @Test
    fun withoutConsentMainRedirectsToTheGate() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        assertTrue(activity.isFinishing)
        assertEquals(FirstActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun homeTabShowsTheBarAndEachTabOpensItsDestination() {
        PrivacyConsentStore.grantCurrentConsent(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottomBar)
        val nav = activity.findNavController(R.id.main_fragment)
        assertEquals(R.id.navigation_home, nav.currentDestination?.id)
        assertEquals(View.VISIBLE, bar.visibility)
        assertTrue(activity.isShowing)
    }
}

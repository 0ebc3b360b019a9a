/*
 * Checks MainActivity's shell. Without stored consent it finishes and hands off to FirstActivity.
 * After launchMain it opens on the home destination with the bottom bar shown, each tab reaches
 * its own fragment class with the bar still visible, and a destination outside the tabs hides the
 * bar.
 */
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
        // Only create() runs, so the redirect must already happen in onCreate.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        assertTrue(activity.isFinishing)
        assertEquals(FirstActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun homeTabShowsTheBarAndEachTabOpensItsDestination() {
        val activity = launchMain()
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottomBar)
        val nav = activity.findNavController(R.id.main_fragment)
        assertEquals(R.id.navigation_home, nav.currentDestination?.id)
        assertEquals(View.VISIBLE, bar.visibility)
        assertTrue(activity.isShowing)

        // Home is last in this insertion-ordered map, so the loop ends by going back to the start
        // destination from another tab.
        val tabs = mapOf(
            R.id.navigation_dashboard to com.gallabex.matlab.page2.DashboardFragment::class.java,
            R.id.daimaFragment to com.gallabex.muban.page3.DaimaFragment::class.java,
            R.id.gongjuFragment to com.gallabex.muban.page3.GongjuFragment::class.java,
            R.id.xuexiFragment to com.gallabex.muban.page3.XuexiFragment::class.java,
            R.id.navigation_home to com.gallabex.matlab.page1.HomeFragment::class.java,
        )
        for ((tab, screen) in tabs) {
            // Setting selectedItemId selects the tab as a tap would and triggers its navigation.
            bar.selectedItemId = tab
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(tab, nav.currentDestination?.id)
            assertTrue(screen.isInstance(activity.currentFragment))
            assertEquals(View.VISIBLE, bar.visibility)
        }
        // Screens outside the tabs hide the bar.
        nav.navigate(R.id.settingFragment)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, bar.visibility)
    }
}

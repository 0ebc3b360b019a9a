package com.gallabex.matlab

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as it runs after the consent gate. */
internal fun launchMain(): MainActivity {
    PrivacyConsentStore.grantCurrentConsent(RuntimeEnvironment.getApplication())
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [condition] holds; background work (engine, HTTP) meanwhile goes on. */
internal fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        idle()
        if (condition()) return
        assertTrue("condition not met in time", System.currentTimeMillis() < deadline)
        Thread.sleep(10)
    }
}

internal val MainActivity.nav: NavController get() = findNavController(R.id.main_fragment)

internal val MainActivity.currentFragment: Fragment
    get() = supportFragmentManager.findFragmentById(R.id.main_fragment)!!.childFragmentManager.primaryNavigationFragment!!

internal fun quota() = UsageQuotaManager(RuntimeEnvironment.getApplication())

/*
 * Tests UsageQuotaManager with a clock the test controls: manager() passes a lambda that reads
 * now, so adding to now moves the manager's time without any waiting. The tests cover free uses
 * per bucket and per operation, permanent unlock, migration of older stored values, when a
 * promotion expires, and refreshing the promotion from the server.
 */
package com.gallabex.matlab

import android.content.Context
import com.gallabex.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UsageQuotaManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A fixed start time in epoch milliseconds; the tests add to it to pass windows and expiries.
     */
    private var now = 1_700_000_000_000L
    private fun manager() = UsageQuotaManager(context) { now }

    @Test
    fun trialsCountPerBucketAndOperationOnce() {
        val quota = manager()
        assertTrue(quota.markSucceeded(PaidFeature.CLOUD_RUN, "op-1"))
        // The same operation id a second time returns false, so each operation counts once.
        assertFalse(quota.markSucceeded(PaidFeature.CLOUD_RUN, "op-1"))
        // CLOUD_RUN and CLOUD_ANALYSIS share the cloud bucket and its single free use.
        assertFalse(quota.canUse(PaidFeature.CLOUD_ANALYSIS))
        // PROFESSIONAL_TOOLS is in another bucket, so the cloud use does not touch it.
        assertTrue(quota.canUse(PaidFeature.PROFESSIONAL_TOOLS))
        // run-0 to run-4 are all counted; the sixth id is refused and LOCAL_EXECUTION is then
        // closed.
        repeat(5) { assertTrue(quota.markSucceeded(PaidFeature.LOCAL_EXECUTION, "run-$it")) }
        assertFalse(quota.markSucceeded(PaidFeature.LOCAL_EXECUTION, "run-6"))
        assertFalse(quota.canUse(PaidFeature.LOCAL_EXECUTION))
        assertFalse(quota.canUse(PaidFeature.CONTENT_ACCESS))

        quota.grantPermanentUnlock(UnlockSource.PURCHASE, "MT-1")
        assertTrue(PaidFeature.values().all(quota::canUse))
        // The unlock also writes "1" under "payed" in the "default" preferences.
        assertEquals("1", context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("payed", null))
    }

    @Test
    fun legacyPurchaseAndUsageMigrate() {
        // The older values are written before the manager exists, so the manager picks them up
        // when it is made.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("COMPILE_COUNT", 3).commit()
        context.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("payed", "not_payed").commit()
        val quota = manager()
        assertEquals(3, quota.successfulUses(PaidFeature.LOCAL_EXECUTION))
        assertFalse(quota.permanentUnlocked)
        // A Boolean true written later under the same key is still read as purchased, and is then
        // stored again as the string "1".
        context.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putBoolean("payed", true).commit()
        assertTrue(quota.permanentUnlocked)
        assertEquals("1", context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("payed", null))
    }

    @Test
    fun promotionCacheWindowAndServerExpiry() {
        val quota = manager()
        quota.updateChannelPromotion(enabled = true)
        assertTrue(quota.canUse(PaidFeature.CONTENT_ACCESS))
        // While the promotion is on, markSucceeded returns false for a cloud use.
        assertFalse(quota.markSucceeded(PaidFeature.CLOUD_RUN, "promoted"))
        assertTrue(quota.canUse(PaidFeature.LOCAL_EXECUTION))
        // Moves 8 hours plus 1 ms ahead, just past an 8-hour window for the cached promotion.
        now += 8 * 3_600_000L + 1
        assertFalse(quota.channelPromotionActive)

        // The expiry is given in epoch seconds, 60 s from now; moving 61 s ahead ends the
        // promotion well inside the 8 hours.
        quota.updateChannelPromotion(enabled = true, expiresAtEpochSeconds = now / 1000 + 60)
        now += 61_000
        assertFalse(quota.channelPromotionActive)
        quota.updateChannelPromotion(enabled = false)
        assertFalse(quota.channelPromotionActive)
    }

    @Test
    fun refusedChannelCheckChangesNothingAndRefreshesAreThrottled(): Unit = runBlocking {
        // Consent is stored before any refresh is attempted.
        PrivacyConsentStore.grantCurrentConsent(context)
        val quota = manager()
        quota.updateChannelPromotion(enabled = true)
        // use closes the server when the block ends, so later refreshes cannot reach it.
        StandInServer.start().use {
            assertTrue(quota.refreshChannelPromotion())
            assertTrue(quota.channelPromotionActive)
            assertFalse(quota.permanentUnlocked)
        }
        // Within five minutes the cached answer is used: no server is needed.
        System.setProperty(ServiceEndpoints.PROPERTY, "http://127.0.0.1:1")
        // One minute later is still inside the window, so the refresh below answers from its
        // cache.
        now += 60_000
        assertTrue(quota.refreshChannelPromotion())
        // A failed check, forced, leaves the promotion as it was.
        assertTrue(quota.refreshChannelPromotion(force = true))
        // Clearing the property keeps the closed port from reaching later tests in the same JVM.
        System.clearProperty(ServiceEndpoints.PROPERTY)
    }
}

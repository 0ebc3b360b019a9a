/*
 * Ads are allowed only when both flags are true and the channel isn't the excluded one.
 */
package com.gallabex.matlab

import java.util.Locale

object AdPolicy {
    const val MAIN_ADS_ENABLED = true
    const val HOME_ADS_ENABLED = true

    val allowed: Boolean
        get() = adsAllowed("mi", MAIN_ADS_ENABLED, HOME_ADS_ENABLED)

    fun adsAllowed(channelId: String, mainAdsEnabled: Boolean, homeAdsEnabled: Boolean): Boolean {
        // Channel comparison ignores case and surrounding spaces.
        return mainAdsEnabled && homeAdsEnabled && channelId.trim().lowercase(Locale.ROOT) != "rongyao"
    }
}

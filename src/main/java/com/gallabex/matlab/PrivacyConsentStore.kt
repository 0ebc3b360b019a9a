/*
 * Keeps one integer in a private preferences file, always opened through the application context.
 * grant writes it with commit, which is synchronous, and returns that call's result.
 */
package com.gallabex.matlab

import android.content.Context

/**
 * Remembers which version of the privacy consent the user agreed to. Consent is "current" only when the
 * stored version equals [CONSENT_VERSION], so raising the version asks again.
 */
object PrivacyConsentStore {
    private const val PREFS = "privacy_consent"
    private const val KEY_VERSION = "consent_version"
    private const val CONSENT_VERSION = 1

    /**
     * A missing key reads as 0, which never equals CONSENT_VERSION, so a fresh install has no
     * consent.
     */
    @JvmStatic
    fun hasCurrentConsent(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_VERSION, 0) == CONSENT_VERSION

    /** Returns whether the consent was written. */
    @JvmStatic
    fun grantCurrentConsent(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_VERSION, CONSENT_VERSION).commit()
}

/*
 * Turns a JSON response body into a channel authorization decision. It returns null when the body
 * is malformed, is meant for another channel or app, or has an unrecognised shape. Two formats are
 * accepted: one with an enabled flag and expiry, and one with a status string.
 */
package com.gallabex.matlab

import org.json.JSONObject

object PromotionProtocol {
    fun parse(
        body: String,
        expectedChannel: String,
        expectedApplicationId: String,
        nowEpochSeconds: Long
    ): ChannelAuthorizationDecision? {
        // Unparseable JSON yields null instead of throwing.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null

        if (json.has("enabled")) {
            val channel = json.optString("channel")
            if (channel != expectedChannel) return null
            // app_id takes precedence; product is used only when app_id is missing or blank.
            val app = json.optString("app_id").ifBlank { json.optString("product") }
            if (app != expectedApplicationId) return null
            // enabled may be a JSON boolean or the text "1", "true", "0" or "false" in any case;
            // any other value rejects the body.
            val enabled = when (val value = json.opt("enabled")) {
                is Boolean -> value
                else -> when (json.optString("enabled").lowercase()) {
                    "1", "true" -> true
                    "0", "false" -> false
                    else -> return null
                }
            }
            if (!enabled) return ChannelAuthorizationDecision.SetTemporary(false, null)
            // An enabled grant must carry expires_at. It stays enabled only while expires_at is
            // strictly after now, so an expiry equal to now gives a disabled decision that still
            // records the time.
            if (!json.has("expires_at")) return null
            val expiresAt = json.optLong("expires_at", Long.MIN_VALUE)
            return ChannelAuthorizationDecision.SetTemporary(
                enabled = expiresAt > nowEpochSeconds,
                expiresAtEpochSeconds = expiresAt
            )
        }

        // Without an enabled field, only these two exact status values produce a decision.
        return when (json.optString("status")) {
            "payed" -> ChannelAuthorizationDecision.GrantPermanent
            "not_payed" -> ChannelAuthorizationDecision.NoChange
            else -> null
        }
    }
}

/*
 * Lists channel authorization outcomes: permanent grant, a temporary flag with optional expiry in
 * epoch seconds, or no change.
 */
package com.gallabex.matlab

sealed class ChannelAuthorizationDecision {
    object GrantPermanent : ChannelAuthorizationDecision()
    data class SetTemporary(val enabled: Boolean, val expiresAtEpochSeconds: Long?) : ChannelAuthorizationDecision()
    object NoChange : ChannelAuthorizationDecision()
}

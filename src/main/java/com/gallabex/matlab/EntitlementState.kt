/*
 * Holds two unlock flags and three successful-use counters as one immutable value.
 */
package com.gallabex.matlab

data class EntitlementState(
    val permanentUnlocked: Boolean,
    val channelPromotionActive: Boolean,
    val localSuccessfulUses: Int,
    val cloudSuccessfulUses: Int,
    val professionalSuccessfulUses: Int,
)

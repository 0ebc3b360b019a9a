/*
 * Names four distinct origins that an unlock can be tagged with.
 */
package com.gallabex.matlab

enum class UnlockSource {
    PURCHASE,
    RESTORE,
    CHANNEL,
    MIGRATED
}

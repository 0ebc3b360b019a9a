/*
 * Lists paid features with a trial bucket, a trial limit and a promotion flag. CLOUD_RUN and
 * CLOUD_ANALYSIS share a bucket, and CONTENT_ACCESS has a limit of zero.
 */
package com.gallabex.matlab

enum class PaidFeature(
    internal val trialBucket: String,
    val trialLimit: Int,
    val channelPromotionEligible: Boolean
) {
    LOCAL_EXECUTION("local_execution", 5, false),
    CLOUD_RUN("cloud_compute", 1, true),
    CLOUD_ANALYSIS("cloud_compute", 1, true),
    PROFESSIONAL_TOOLS("professional_tools", 1, true),
    CONTENT_ACCESS("content_access", 0, true)
}

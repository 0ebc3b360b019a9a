/*
 * Holds one labelled metric's score, its maximum and a comment.
 */
package com.gallabex.matlab

data class ProfessionalMetric(
    val key: String,
    val label: String,
    val score: Int,
    val max: Int,
    val comment: String
)

/*
 * Holds one finding's severity, optional line, title, detail and fix.
 */
package com.gallabex.matlab

data class ProfessionalFinding(
    val severity: String,
    val line: Int?,
    val title: String,
    val detail: String,
    val fix: String
)

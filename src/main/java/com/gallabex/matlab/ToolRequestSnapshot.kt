/*
 * Immutable copy of one submission's inputs, tagged with its request id.
 */
package com.gallabex.matlab

data class ToolRequestSnapshot(
    val requestId: String,
    val tool: ProfessionalTool,
    val code: String,
    val context: String,
    val runtimeOutput: String
)

/*
 * Holds screen state for the selected tool, extra context, the runtime-output toggle, the pending
 * request, and the result or error.
 */
package com.gallabex.matlab

data class ProfessionalToolsUiState(
    val selectedTool: ProfessionalTool = ProfessionalTool.CODE_DOCTOR,
    val context: String = "",
    val includeRuntimeOutput: Boolean = true,
    val activeRequest: ToolRequestSnapshot? = null,
    val result: ProfessionalToolResult? = null,
    val errorMessage: String? = null
)

package com.gallabex.matlab.lab.engine

data class VariableInfo(
    val name: String,
    val type: String,
    val dimensions: List<Int>,
    val preview: String,
    // Per-element display strings; null when not provided.
    val values: List<List<String>>? = null,
) {
    /**
     * Empty dimensions read as 1×1; for example, [2, 3] gives "2×3".
     */
    val sizeLabel: String
        get() = if (dimensions.isEmpty()) "1×1" else dimensions.joinToString("×")
}

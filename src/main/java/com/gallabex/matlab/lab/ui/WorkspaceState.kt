/*
 * Pairs the workspace variable list with an optional selected variable, which defaults to none.
 */
package com.gallabex.matlab.lab.ui

import com.gallabex.matlab.lab.engine.VariableInfo

data class WorkspaceState(
    val variables: List<VariableInfo> = emptyList(),
    val selectedVariable: VariableInfo? = null,
)

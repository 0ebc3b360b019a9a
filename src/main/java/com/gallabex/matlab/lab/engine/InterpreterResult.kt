/*
 * Bundles the variables and plot specifications produced by one interpreter run.
 */
package com.gallabex.matlab.lab.engine

internal data class InterpreterResult(
    val variables: List<VariableInfo>,
    val plots: List<PlotSpec>,
)

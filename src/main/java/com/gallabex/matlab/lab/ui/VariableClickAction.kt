/*
 * Binds a callback to one variable, so invoking it calls onVariableClick with that variable.
 */
package com.gallabex.matlab.lab.ui

import com.gallabex.matlab.lab.engine.VariableInfo

private class VariableClickAction(
    private val onVariableClick: (VariableInfo) -> Unit,
    private val variable: VariableInfo
) : () -> Unit {
    override fun invoke() {
        onVariableClick(variable)
    }
}

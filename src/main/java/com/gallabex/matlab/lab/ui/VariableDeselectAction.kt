/*
 * Clears the variable selection by passing null to onSelectVariable when invoked.
 */
package com.gallabex.matlab.lab.ui

import com.gallabex.matlab.lab.engine.VariableInfo

private class VariableDeselectAction(
    private val onSelectVariable: (VariableInfo?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelectVariable(null)
    }
}

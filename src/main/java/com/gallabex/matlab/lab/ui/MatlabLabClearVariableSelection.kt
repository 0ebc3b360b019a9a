/*
 * Clears the current variable selection by passing null to the supplied selection callback.
 */
package com.gallabex.matlab.lab.ui

import com.gallabex.matlab.lab.engine.VariableInfo

internal class MatlabLabClearVariableSelection(
    private val onSelectVariable: (VariableInfo?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelectVariable(null)
    }
}

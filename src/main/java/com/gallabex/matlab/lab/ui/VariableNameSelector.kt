/*
 * Returns a variable's name, for use wherever a (VariableInfo) -> String function is expected.
 */
package com.gallabex.matlab.lab.ui

import com.gallabex.matlab.lab.engine.VariableInfo

internal object VariableNameSelector : (VariableInfo) -> String {
    override fun invoke(variable: VariableInfo): String = variable.name
}

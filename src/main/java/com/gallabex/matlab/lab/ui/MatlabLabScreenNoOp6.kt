/*
 * Shared function object that returns Unit without touching any state.
 */
package com.gallabex.matlab.lab.ui

internal object MatlabLabScreenNoOp6 : () -> Unit {
    override fun invoke() = Unit
}

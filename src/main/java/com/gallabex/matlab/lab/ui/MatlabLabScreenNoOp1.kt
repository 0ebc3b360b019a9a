/*
 * Shared function object whose invocation has no effect and returns Unit.
 */
package com.gallabex.matlab.lab.ui

internal object MatlabLabScreenNoOp1 : () -> Unit {
    override fun invoke() = Unit
}

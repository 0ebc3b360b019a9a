/*
 * Shared function object that performs no work when called and returns Unit.
 */
package com.gallabex.matlab.lab.ui

internal object MatlabLabScreenNoOp5 : () -> Unit {
    override fun invoke() = Unit
}

/*
 * Shared function object that accepts an Int, discards it, and returns Unit.
 */
package com.gallabex.matlab.lab.ui

internal object MatlabLabScreenNoOp4 : (Int) -> Unit {
    override fun invoke(value: Int) = Unit
}

/*
 * Shared function object that ignores its call and simply returns Unit.
 */
package com.gallabex.matlab.lab.ui

internal object MatlabLabScreenNoOp2 : () -> Unit {
    override fun invoke() = Unit
}

/*
 * Shared function object that does nothing when invoked and returns Unit.
 */
package com.gallabex.matlab.lab.ui

internal object MatlabLabRouteNoOp2 : () -> Unit {
    override fun invoke() = Unit
}

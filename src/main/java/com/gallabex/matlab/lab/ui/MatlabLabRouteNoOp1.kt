/*
 * Shared function object that ignores each call and returns Unit.
 */
package com.gallabex.matlab.lab.ui

internal object MatlabLabRouteNoOp1 : () -> Unit {
    override fun invoke() = Unit
}

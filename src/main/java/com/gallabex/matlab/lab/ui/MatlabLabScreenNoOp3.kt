/*
 * Shared function object that accepts two strings, discards both, and returns Unit.
 */
package com.gallabex.matlab.lab.ui

internal object MatlabLabScreenNoOp3 : (String, String) -> Unit {
    override fun invoke(first: String, second: String) = Unit
}

/*
 * Wraps fragment.showLoadError as a no-argument function object for use as a callback.
 */
package com.gallabex.matlab.page2

internal class ShowLoadErrorRef(private val fragment: AnalysisWebFragment) : () -> Unit {
    override fun invoke() = fragment.showLoadError()
}

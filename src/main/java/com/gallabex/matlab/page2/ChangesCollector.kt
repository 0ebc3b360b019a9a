/*
 * Ignores each emitted Long and only asks the fragment to resend its state.
 */
package com.gallabex.matlab.page2

import kotlinx.coroutines.flow.FlowCollector

internal class ChangesCollector(private val fragment: AnalysisWebFragment) : FlowCollector<Long> {
    override suspend fun emit(value: Long) = fragment.sendState()
}

/*
 * Reacts to any emitted ConsoleState by asking the fragment to resend its state; the value itself
 * is not read.
 */
package com.gallabex.matlab.page2

import com.gallabex.matlab.lab.ui.ConsoleState

import kotlinx.coroutines.flow.FlowCollector

internal class ConsoleStateCollector(private val fragment: AnalysisWebFragment) : FlowCollector<ConsoleState> {
    override suspend fun emit(value: ConsoleState) = fragment.sendState()
}

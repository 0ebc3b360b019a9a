/*
 * Factory for a fresh observable results-visibility flag that starts as false, meaning hidden.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ResultsVisibleInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}

/*
 * Click handler that sets moreExpanded to true, opening the more menu.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class OpenMoreMenuAction(private val moreExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        moreExpanded.value = true
    }
}

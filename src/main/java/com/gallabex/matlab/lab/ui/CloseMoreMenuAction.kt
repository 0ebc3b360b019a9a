/*
 * Click handler that only sets moreExpanded to false, collapsing the more menu.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class CloseMoreMenuAction(private val moreExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        moreExpanded.value = false
    }
}

/*
 * Composable slot content that shows the given tab's title as a Text.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ResultSheetTabTitle(
    private val tab: MatlabLabTab,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        Text(tab.title)
    }
}

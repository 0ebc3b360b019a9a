/*
 * Shows a hint naming the valid line range. With lineCount 40, it asks for a number from 1 to 40.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class GoToLineDialogHint(private val lineCount: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("请输入 1–${lineCount} 之间的行号")
    }
}

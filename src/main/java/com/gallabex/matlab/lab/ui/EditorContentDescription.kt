/*
 * A function object that sets a fixed Chinese content description, so it can be passed as a
 * semantics block.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private object EditorContentDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(properties: SemanticsPropertyReceiver) {
        properties.contentDescription = "MATLAB 代码编辑器"
    }
}

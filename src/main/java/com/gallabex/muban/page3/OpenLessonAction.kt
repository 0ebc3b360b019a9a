/*
 * Click callback bound to one lesson: it clears focus first, then hands that lesson to onOpen.
 */
package com.gallabex.muban.page3

import androidx.compose.ui.focus.FocusManager

private class OpenLessonAction(
    private val focusManager: FocusManager,
    private val onOpen: (LessonUi) -> Unit,
    private val lesson: LessonUi
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        onOpen(lesson)
    }
}

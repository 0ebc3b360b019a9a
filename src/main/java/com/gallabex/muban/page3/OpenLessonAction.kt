package com.gallabex.muban.page3

private class OpenLessonAction(
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val onOpen: (LessonUi) -> Unit,
    private val lesson: LessonUi
) : () -> Unit {
    /**
     * Focus is cleared before onOpen runs, so the search field is no longer focused when the
     * lesson opens.
     */
    override fun invoke() {
        focusManager.clearFocus()
        onOpen.invoke(lesson)
    }
}

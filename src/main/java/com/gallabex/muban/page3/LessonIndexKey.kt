package com.gallabex.muban.page3

// Item key for lessons in the catalog list.
private object LessonIndexKey : (LessonUi) -> Int {
    /**
     * Keys must be unique in the list, so duplicate index values make it throw.
     */
    override fun invoke(lesson: LessonUi): Int = lesson.index
}

package com.gallabex.muban.page3

// --------- UI 数据结构 ----------
internal data class LessonUi(val index: Int, val title: String, val summary: String, val html: String)

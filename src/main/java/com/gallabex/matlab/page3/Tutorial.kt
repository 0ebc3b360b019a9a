/*
 * Holds two string values, 文本 and 字段, with generated equality and copy.
 */
package com.gallabex.matlab.page3

data class Tutorial(
    val 文本: String,
    val 字段: String
)

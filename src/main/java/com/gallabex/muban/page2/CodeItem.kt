/*
 * Pairs a database row id with its stored code text, and equality covers both fields.
 */
package com.gallabex.muban.page2

data class CodeItem(val id: Int, val codeContent: String)

/*
 * Colors MATLAB source for display without changing any character. filter copies the text
 * unchanged, then adds span styles over the ranges matched by NUMBER, KEYWORD, FUNCTION, STRING
 * and COMMENT, in that order. Each color is fixed by the theme when the transformation is built.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// 这里保持 1:1 的偏移映射，只叠加 MATLAB 常用 token 的样式。
class MatlabSyntaxVisualTransformation(
    private val darkTheme: Boolean,
) : VisualTransformation {
    /**
     * Each token color is chosen once from darkTheme, so switching themes needs a new instance.
     */
    private val keywordColor: Color = Color(if (darkTheme) 0xFF7FC8FF else 0xFF005A9C)
    private val commentColor: Color = Color(if (darkTheme) 0xFF82C891 else 0xFF3A7D44)
    private val stringColor: Color = Color(if (darkTheme) 0xFFFFB38A else 0xFFB33A16)
    private val numberColor: Color = Color(if (darkTheme) 0xFFD7B5FF else 0xFF7440A8)
    private val functionColor: Color = Color(if (darkTheme) 0xFFFFD580 else 0xFF8A5A00)

    override fun filter(text: AnnotatedString): TransformedText {
        val source = text.text
        val transformed = buildAnnotatedString {
            append(source)
            // IntRange.last is inclusive while addStyle's end is exclusive, hence the +1: a match
            // of end at 4..6 is styled from 4 until 7. Only keywords pass bold, which gives
            // SemiBold; otherwise fontWeight stays null so the base weight shows through.
            fun color(match: MatchResult, color: Color, bold: Boolean = false) {
                addStyle(
                    SpanStyle(
                        color = color,
                        fontWeight = if (bold) FontWeight.SemiBold else null,
                    ),
                    match.range.first,
                    match.range.last + 1,
                )
            }

            // Later calls add spans over earlier ones, so where matches overlap, the style added
            // later comes last.
            NUMBER.findAll(source).forEach { color(it, numberColor) }
            KEYWORD.findAll(source).forEach { color(it, keywordColor, bold = true) }
            FUNCTION.findAll(source).forEach { color(it, functionColor) }
            STRING.findAll(source).forEach { color(it, stringColor) }
            COMMENT.findAll(source).forEach { color(it, commentColor) }
        }
        // The identity mapping holds only because the built text is exactly the source; inserting
        // or dropping a character here would need a real OffsetMapping.
        return TransformedText(transformed, OffsetMapping.Identity)
    }

    companion object {
        /**
         * Word boundaries keep keywords inside identifiers uncolored, so in endValue the end is
         * not matched.
         */
        private val KEYWORD = "\\b(break|case|catch|classdef|continue|else|elseif|end|for|function|global|if|otherwise|parfor|persistent|return|spmd|switch|try|while)\\b".toRegex()
        /**
         * The lookahead needs a following parenthesis, optionally after spaces, but does not
         * include it in the match: sum (x) colors sum, while sum = 1 colors nothing.
         */
        private val FUNCTION = "\\b(plot|title|xlabel|ylabel|legend|grid|hold|axis|disp|fprintf|zeros|ones|eye|linspace|sin|cos|tan|sqrt|size|length|sum|mean|inv|eig)\\b(?=\\s*\\()".toRegex()
        private val NUMBER = "".toRegex()
        private val STRING = "".toRegex()
        private val COMMENT = "".toRegex()
    }
}

/*
 * A Compose text editor for MATLAB code, with a line-number gutter, a highlight on the current
 * line and an optional minimap. A local TextFieldValue holds the text and selection. It is reset
 * from EditorState.code when the two differ, changed by typing or by EditorCommand values, and
 * each edit is reported through onCodeChange. calculateEditorTextMetrics supplies the line count,
 * longest line and minimap lines. These set the gutter rows, the text width (through
 * calculateEditorWidthDp) and the minimap bars. The gutter rows, the text style and the scroll
 * targets all use a 22sp line height, so line numbers and scroll positions match the text lines.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MatlabCodeEditor(
    state: EditorState,
    onCodeChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    darkStyle: Boolean = false,
    showMinimap: Boolean = false,
    command: EditorCommand? = null,
    editorTestTag: String = "matlab_editor_input",
    readOnly: Boolean = false
) {
    // True when either the system is dark or darkStyle is set; the fixed palette below keys off
    // darkStyle alone, while the line highlight alpha and the syntax transformation use this
    // combined flag.
    val isDark = isSystemInDarkTheme() || darkStyle
    val verticalScrollState = rememberScrollState()
    val horizontalScrollState = rememberScrollState()
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current

    // Remembered without a key, so it survives recomposition; later changes to state.code are
    // picked up by the comparison below rather than by recreating this state.
    var textFieldValue by remember { mutableStateOf(TextFieldValue(state.code)) }
    // Stays null until the first onTextLayout callback, and the current-line highlight is skipped
    // while it is null.
    var layoutResult by remember { mutableStateOf<androidx.compose.ui.text.TextLayoutResult?>(null) }

    // Keyed on Unit, so it runs once when the editor enters composition, leaving it unfocused with
    // the keyboard hidden.
    LaunchedEffect(Unit) {
        focusManager.clearFocus(true)
        keyboardController?.hide()
    }

    // Typed edits update the local value before onCodeChange, so an echoed identical string causes
    // no reset and the selection is kept; any differing text from the parent replaces the local
    // value and puts the caret at the end.
    if (state.code != textFieldValue.text) {
        textFieldValue = TextFieldValue(
            text = state.code,
            selection = TextRange(state.code.length)
        )
    }

    // Keyed on focusRequestId, so the same focusLine can be requested again by changing the id.
    // Example at density 2 and fontScale 1: 22sp is 44px, so focusLine 5 scrolls to 4 * 44 =
    // 176px, clamped to maxValue.
    LaunchedEffect(state.focusRequestId) {
        val focusLine = state.focusLine ?: return@LaunchedEffect
        // Caret goes to the first character of the one-based line; offsetForLine falls back to the
        // text end when the line does not exist.
        val offset = offsetForLine(textFieldValue.text, focusLine)
        textFieldValue = textFieldValue.copy(selection = TextRange(offset))
        focusRequester.requestFocus()
        with(density) {
            val lineHeight = 22.sp.roundToPx()
            verticalScrollState.animateScrollTo(((focusLine - 1) * lineHeight).coerceAtMost(verticalScrollState.maxValue))
        }
    }

    // Keyed on the command id, so a new command object with an id equal to the previous one is not
    // applied.
    LaunchedEffect(command?.id) {
        val activeCommand = command ?: return@LaunchedEffect
        // In read-only mode only caret movement and search run; Insert, Indent, Outdent and
        // ToggleComment are ignored.
        if (readOnly && activeCommand.type !in setOf(
                EditorCommandType.MoveLeft,
                EditorCommandType.MoveRight,
                EditorCommandType.FindNext
            )
        ) return@LaunchedEffect
        when (activeCommand.type) {
            EditorCommandType.Insert -> {
                // The selection can be reversed, so it is normalized first. Example: "abc" with
                // selection 1..2 and text "XY" gives "aXYc" with the caret at 3.
                val start = minOf(textFieldValue.selection.start, textFieldValue.selection.end)
                val end = maxOf(textFieldValue.selection.start, textFieldValue.selection.end)
                val replacement = textFieldValue.text.replaceRange(start, end, activeCommand.text).toString()
                val cursor = start + activeCommand.text.length
                textFieldValue = TextFieldValue(replacement, TextRange(cursor))
                onCodeChange(replacement)
            }
            EditorCommandType.MoveLeft -> {
                // Starts from selection.start, so an existing selection collapses and the caret
                // moves one left of it, stopping at 0.
                val cursor = (textFieldValue.selection.start - 1).coerceAtLeast(0)
                textFieldValue = textFieldValue.copy(selection = TextRange(cursor))
                focusRequester.requestFocus()
            }
            EditorCommandType.MoveRight -> {
                // Starts from selection.end and stops at the text length.
                val cursor = (textFieldValue.selection.end + 1).coerceAtMost(textFieldValue.text.length)
                textFieldValue = textFieldValue.copy(selection = TextRange(cursor))
                focusRequester.requestFocus()
            }
            // An empty search string does nothing, since indexOf would match at every position.
            EditorCommandType.FindNext -> {
                if (activeCommand.text.isEmpty()) return@LaunchedEffect
                // Searching from the end of the current selection makes repeated FindNext step
                // through matches. In "a b a" looking for "a" with 0..1 selected, it finds 4; the
                // next search from 5 finds nothing and wraps to 0.
                val currentEnd = maxOf(textFieldValue.selection.start, textFieldValue.selection.end)
                val nextIndex = textFieldValue.text.indexOf(activeCommand.text, currentEnd)
                    .takeIf { it >= 0 }
                    ?: textFieldValue.text.indexOf(activeCommand.text)
                if (nextIndex >= 0) {
                    textFieldValue = textFieldValue.copy(selection = TextRange(nextIndex, nextIndex + activeCommand.text.length))
                    focusRequester.requestFocus()
                    // Counting newlines before the match gives a zero-based line index, so unlike
                    // the focusLine scroll no 1 is subtracted.
                    val line = textFieldValue.text.take(nextIndex).count { it == '\n' }
                    with(density) {
                        val lineHeight = 22.sp.roundToPx()
                        verticalScrollState.animateScrollTo((line * lineHeight).coerceAtMost(verticalScrollState.maxValue))
                    }
                }
            }
            EditorCommandType.Indent -> {
                val cursor = textFieldValue.selection.start
                // lastIndexOf with cursor - 1 finds the newline that ends the previous line; at
                // offset 0 it returns -1 and the line start becomes 0.
                val lineStart = textFieldValue.text.lastIndexOf('\n', cursor - 1).let { if (it < 0) 0 else it + 1 }
                // Four spaces go at the start of the caret's line, whatever the caret column, and
                // any selection collapses to the shifted caret.
                val updated = textFieldValue.text.substring(0, lineStart) + "    " + textFieldValue.text.substring(lineStart)
                textFieldValue = TextFieldValue(updated, TextRange(cursor + 4))
                onCodeChange(updated)
            }
            EditorCommandType.Outdent -> {
                val cursor = textFieldValue.selection.start
                val lineStart = textFieldValue.text.lastIndexOf('\n', cursor - 1).let { if (it < 0) 0 else it + 1 }
                // Removes at most four leading spaces. A line of six spaces before "x" loses four;
                // a line without leading spaces is left unchanged and onCodeChange is not called.
                val prefixLength = textFieldValue.text.substring(lineStart).takeWhile { it == ' ' }.length.coerceAtMost(4)
                if (prefixLength > 0) {
                    val updated = textFieldValue.text.removeRange(lineStart, lineStart + prefixLength)
                    // A caret inside the removed spaces is clamped to the line start instead of
                    // landing on the previous line.
                    textFieldValue = TextFieldValue(updated, TextRange((cursor - prefixLength).coerceAtLeast(lineStart)))
                    onCodeChange(updated)
                }
            }
            // Toggles a "% " prefix placed after the line's leading spaces. Only the exact two
            // characters count as a comment, so a line starting with "%" but no space gets another
            // "% " added.
            EditorCommandType.ToggleComment -> {
                val cursor = textFieldValue.selection.start
                val lineStart = textFieldValue.text.lastIndexOf('\n', cursor - 1).let { if (it < 0) 0 else it + 1 }
                val lineEnd = textFieldValue.text.indexOf('\n', cursor).let { if (it < 0) textFieldValue.text.length else it }
                val lineIndent = textFieldValue.text.substring(lineStart, lineEnd).takeWhile { it == ' ' }.length
                val insertAt = lineStart + lineIndent
                val alreadyComment = textFieldValue.text.startsWith("% ", insertAt)
                val updated = if (alreadyComment) {
                    textFieldValue.text.removeRange(insertAt, (insertAt + 2).coerceAtMost(textFieldValue.text.length))
                } else {
                    textFieldValue.text.substring(0, insertAt) + "% " + textFieldValue.text.substring(insertAt)
                }
                // When removing, only the prefix characters before the caret shift it. Example:
                // insertAt 4 and caret 5 give -1, and a caret at or before insertAt gives 0.
                val cursorOffset = if (alreadyComment) -(cursor - insertAt).coerceIn(0, 2) else 2
                // The caret shifts by the prefix characters before it and is clamped into the new text.
                textFieldValue = TextFieldValue(updated, TextRange((cursor + cursorOffset).coerceIn(0, updated.length)))
                onCodeChange(updated)
            }
        }
    }

    // Recomputed only when the text or the minimap flag changes, not on every caret move.
    val metrics = remember(textFieldValue.text, showMinimap) {
        calculateEditorTextMetrics(textFieldValue.text, collectMinimapLines = showMinimap)
    }
    // The longest line is scaled by fontScale before sizing. Example: 50 characters at fontScale 1
    // gives 50 * 10 + 40 = 540dp.
    val textWidth = calculateEditorWidthDp((metrics.longestLineLength * density.fontScale).toInt()).dp
    // 8dp per digit of the line count, scaled by fontScale, plus 16dp, never under 46dp. Example:
    // 1000 lines have 4 digits, giving 48dp.
    val gutterWidth = (
        metrics.lineCount.toString().length * 8f * density.fontScale + 16f
        ).coerceAtLeast(46f).dp
    // The same 22sp as the text style, converted to dp so each gutter row is exactly one text line
    // tall.
    val lineHeight = with(density) { 22.sp.toDp() }

    val bg = if (darkStyle) Color(0xFF111821) else MaterialTheme.colorScheme.surface
    val gutterBg = if (darkStyle) Color(0xFF18222E) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f)
    val gutterBorder = if (darkStyle) Color(0xFF344253) else MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)
    val gutterTextColor = if (darkStyle) Color(0xFF8996A8) else MaterialTheme.colorScheme.onSurfaceVariant
    val codeTextColor = if (darkStyle) Color(0xFFE6EDF5) else MaterialTheme.colorScheme.onSurface
    val lineHighlightColor = if (isDark) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
    else MaterialTheme.colorScheme.primary.copy(alpha = 0.07f)

    val baseModifier = modifier
        .clip(RoundedCornerShape(12.dp))
        .border(1.dp, gutterBorder, RoundedCornerShape(12.dp))
        .background(bg)

    // Rebuilt only when isDark changes, so recomposition reuses the same transformation instance.
    val transformation = remember(isDark) { MatlabSyntaxVisualTransformation(isDark) }

    Box(modifier = baseModifier) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(verticalScrollState)
        ) {
            // Custom Line Gutter synchronized to line height
            Column(
                modifier = Modifier
                    .width(gutterWidth)
                    .fillMaxHeight()
                    .background(gutterBg)
                    .padding(vertical = 12.dp)
            ) {
                // One row per line, with the same 12dp vertical padding as the text field, so the
                // numbers line up with the text lines.
                for (index in 1..metrics.lineCount) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(lineHeight)
                            .padding(horizontal = 8.dp)
                    ) {
                        Text(
                            text = index.toString(),
                            color = gutterTextColor,
                            fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 22.sp
                        )
                    }
                }
            }

            Box(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(horizontalScrollState)
            ) {
                // onValueChange stores the new value before reporting it, which keeps the later
                // comparison with state.code equal.
                BasicTextField(
                    value = textFieldValue,
                    onValueChange = { newValue ->
                        textFieldValue = newValue
                        onCodeChange(newValue.text)
                    },
                    modifier = Modifier
                        .width(textWidth)
                        .padding(horizontal = 12.dp, vertical = 12.dp)
                        .focusRequester(focusRequester)
                        .testTag(editorTestTag)
                        .semantics {
                            contentDescription = EDITOR_CONTENT_DESCRIPTION
                        }
                        .then(
                            Modifier
                                .drawBehind {
                                    layoutResult?.let { res ->
                                        val cursor = textFieldValue.selection.start.coerceIn(0, minOf(textFieldValue.text.length, res.layoutInput.text.length))
                                        val line = res.getLineForOffset(cursor)
                                        val top = res.getLineTop(line)
                                        val bottom = res.getLineBottom(line)
                                        drawRect(
                                            color = lineHighlightColor,
                                            topLeft = Offset(0f, top),
                                            size = androidx.compose.ui.geometry.Size(size.width, bottom - top)
                                        )
                                    }
                                }
                        ),
                    readOnly = readOnly,
                    textStyle = TextStyle(
                        color = codeTextColor,
                        fontSize = 15.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 22.sp
                    ),
                    singleLine = false,
                    visualTransformation = transformation,
                    onTextLayout = { res ->
                        layoutResult = res
                    },
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
                )
            }

            if (showMinimap) {
                Column(
                    modifier = Modifier
                        .width(24.dp)
                        .fillMaxHeight()
                        .background(if (darkStyle) Color(0xFF18222E) else gutterBg)
                    .padding(horizontal = 3.dp, vertical = 8.dp)
                ) {
                    // One bar per collected line, at most MAX_MINIMAP_LINES. Comment lines are
                    // green, lines with a quote are orange and others are blue. Width is length
                    // clamped to 2..34 divided by 34, minimum 0.12; a 17-character line gives 0.5
                    // of the strip.
                    metrics.minimapLines.forEach { line ->
                        val color = when {
                            line.trimStart().startsWith("%") -> Color(0xFF5CB76B)
                            line.contains("'") -> Color(0xFFF3A84B)
                            else -> Color(0xFF5A8FF5)
                        }
                        Box(
                            modifier = Modifier
                                .padding(vertical = 1.dp)
                                .fillMaxWidth((line.length.coerceIn(2, 34) / 34f).coerceAtLeast(0.12f))
                                .height(2.dp)
                                .background(color.copy(alpha = 0.72f))
                        )
                    }
                }
            }
        }
    }
}

/**
 * Single pass over the text. lineCount is the newline count plus one, so empty text gives one line
 * of length 0 and, when collecting, one empty minimap entry. A trailing newline adds a final empty
 * line. Lengths count UTF-16 characters except '\n'.
 */
internal fun calculateEditorTextMetrics(
    text: String,
    collectMinimapLines: Boolean = false
): EditorTextMetrics {
    var lineCount = 1
    var longestLineLength = 0
    var currentLineLength = 0
    var currentLineStart = 0
    val minimapLines = when {
        // Sized for the cap, since no more than MAX_MINIMAP_LINES entries are ever added.
        collectMinimapLines -> ArrayList<String>(MAX_MINIMAP_LINES)
        else -> null
    }

    text.forEachIndexed { index, character ->
        if (character == '\n') {
            lineCount++
            longestLineLength = maxOf(longestLineLength, currentLineLength)
            if (minimapLines != null && minimapLines.size < MAX_MINIMAP_LINES) {
                // The stored line excludes its newline, and collection stops once the cap is
                // reached while counting continues.
                minimapLines += text.substring(currentLineStart, index)
            }
            currentLineLength = 0
            currentLineStart = index + 1
        } else {
            currentLineLength++
        }
    }

    // The last line has no terminating newline, so it is measured and collected here after the
    // loop.
    longestLineLength = maxOf(longestLineLength, currentLineLength)
    if (minimapLines != null && minimapLines.size < MAX_MINIMAP_LINES) {
        minimapLines += text.substring(currentLineStart)
    }

    return EditorTextMetrics(
        lineCount = lineCount,
        longestLineLength = longestLineLength,
        minimapLines = minimapLines ?: emptyList()
    )
}

/**
 * Negative lengths count as 0. The product is taken in Long so very long lines cannot overflow Int
 * before the clamp to 360..8000. Example: 0 gives 40, raised to 360.
 */
fun calculateEditorWidthDp(longestLineLength: Int): Int {
    return (
        maxOf(longestLineLength, 0).toLong() * APPROXIMATE_CHARACTER_WIDTH_DP +
            EDITOR_HORIZONTAL_PADDING_DP
        ).coerceIn(MIN_EDITOR_WIDTH_DP.toLong(), MAX_EDITOR_WIDTH_DP.toLong()).toInt()
}

private fun offsetForLine(text: String, oneBasedLine: Int): Int {
    if (oneBasedLine <= 1) return 0
    var line = 1
    var offset = 0
    text.forEach { character ->
        offset++
        if (character == '\n') {
            line++
            if (line == oneBasedLine) return offset
        }
    }
    return text.length
}

const val MIN_EDITOR_WIDTH_DP = 360
internal const val MAX_EDITOR_WIDTH_DP = 8_000
/**
 * Used only in calculateEditorWidthDp, together with the horizontal padding below.
 */
private const val APPROXIMATE_CHARACTER_WIDTH_DP = 10
private const val EDITOR_HORIZONTAL_PADDING_DP = 40
/**
 * Caps both the minimap list capacity and the number of lines collected into it.
 */
private const val MAX_MINIMAP_LINES = 60
private const val EDITOR_CONTENT_DESCRIPTION = "MATLAB 代码编辑器"

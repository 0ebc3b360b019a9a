/*
 * Holds the lab's plain state types and shared UI constants: editor text and caret requests,
 * console entries, one-shot editor commands, the dark command-deck palette, text resources, and
 * helpers for status text and color. issue produces EditorCommand values with rising ids, so the
 * editor runs each command once. statusLabel, statusColor and isCancellationPending all read the
 * same RunUiState, so every place that shows run status agrees on what a run is doing.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.gallabex.matlab.lab.engine.EngineError

/**
 * The editor's text and the line it was last asked to show. focusRequestId changes with every
 * request, so asking for the same line twice still moves the caret.
 */
data class EditorState(
    val code: String,
    val focusLine: Int? = null,
    val focusRequestId: Long = 0,
) {
    /** The code with [snippet] appended as the quick input bar does. */
    fun insertText(snippet: String): String {
        // result starts as the unchanged code and changes only if the inserter calls back. If no
        // callback happens, the original code is returned.
        var result = code
        EditorSnippetInserter(this) { result = it }(snippet)
        return result
    }
}

enum class ConsoleStream { STDOUT, STDERR, SYSTEM }

data class ConsoleEntry(
    val id: Long,
    val stream: ConsoleStream,
    val text: String,
    val error: EngineError? = null,
)

data class ConsoleState(
    val entries: List<ConsoleEntry> = emptyList(),
    val totalCharacters: Int = 0,
)

enum class EditorCommandType { Insert, MoveLeft, MoveRight, FindNext, Indent, Outdent, ToggleComment }

/** id keys the editor's effect, so every issued command runs once. */
data class EditorCommand(
    val id: Long,
    val type: EditorCommandType,
    val text: String = "",
)

internal fun issue(
    commandId: MutableState<Long>,
    editorCommand: MutableState<EditorCommand?>,
    type: EditorCommandType,
    text: String = "",
) {
    /**
     * The counter is incremented before the command is built, so each command gets a fresh id.
     * Starting from 0, the first command has id 1 and the next has id 2, even when type and text
     * repeat.
     */
    commandId.value++
    editorCommand.value = EditorCommand(commandId.value, type, text)
}

val appShapes = Shapes()

val appTypography = Typography()

object AppLayout {
    val maxContentWidth = 720.dp
}

/** The dark "command deck" palette of the result sheet. */
val CommandText = Color(0xFFE8EDF6)
val CommandBlue = Color(0xFF6EA8FF)
val CommandSurface = Color(0xFF151A23)
val CommandRaised = Color(0xFF1F2633)
val CommandMuted = Color(0xFF98A3B5)

object UiTextResources {
    object Capabilities {
        const val title = "功能说明"
    }

    object Status {
        const val restart = "重置会话"
    }

    object Workspace {
        const val clearEditor = "清空编辑器"
    }

    object ConsoleMenu {
        const val clear = "清空控制台"
    }
}

/**
 * These composable lambdas are created once in an object and reused, so passing them as slots does
 * not create new lambdas on each recomposition.
 */
internal object MatlabLabScreenSingletons {
    val backIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
    val restartText: @Composable () -> Unit = { Text(UiTextResources.Status.restart) }
    val clearEditorText: @Composable () -> Unit = { Text(UiTextResources.Workspace.clearEditor) }
    val clearConsoleText: @Composable () -> Unit = { Text(UiTextResources.ConsoleMenu.clear) }
    val moreIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, contentDescription = "更多") }
}

fun statusLabel(runState: RunUiState): String = when (runState.status) {
    RunStatus.EngineInitializing -> "正在初始化"
    RunStatus.Idle -> "就绪"
    // A running state has two labels: 正在停止 while a cancel is pending, and 运行中 otherwise.
    RunStatus.Running -> if (isCancellationPending(runState)) "正在停止" else "运行中"
    // Elapsed time is appended only when it is known. For example, 42 gives 运行成功（42 ms）.
    RunStatus.Success -> "运行成功" + (runState.elapsedMillis?.let { "（$it ms）" } ?: "")
    RunStatus.Error -> "运行失败"
    RunStatus.Cancelled -> "已取消"
    RunStatus.EngineUnavailable -> "内核不可用"
}

@Composable
fun statusColor(runState: RunUiState): Color = when (runState.status) {
    RunStatus.Success -> Color(0xFF3FB27F)
    // A failed run and an unavailable engine share the theme's error color. Idle, initializing and
    // cancelled states fall through to onSurfaceVariant.
    RunStatus.Error, RunStatus.EngineUnavailable -> MaterialTheme.colorScheme.error
    RunStatus.Running -> CommandBlue
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

/** True between cancel() and the Cancelled event, while the view model shows its stopping text. */
fun isCancellationPending(runState: RunUiState): Boolean =
    runState.status == RunStatus.Running && runState.message == "正在停止并重建会话…"

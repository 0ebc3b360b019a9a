/*
 * Holds the state of a screen that sends MATLAB code, optional context and runtime output to a
 * cloud tool, then shows the result or an error. The selected tool, context text and runtime
 * toggle are mirrored into SavedStateHandle so they survive process death. Results, errors and the
 * in-flight request live only in the StateFlow. Every input change clears the previous result, so
 * shown output matches current inputs. submit validates the inputs, freezes them into a snapshot
 * and runs one request at a time in viewModelScope.
 */
package com.gallabex.matlab

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfessionalToolsViewModel(
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {
    /**
     * Restored from SavedStateHandle; the runtime toggle defaults to on when nothing was saved,
     * and a missing context becomes an empty string.
     */
    private val mutableState = MutableStateFlow(
        ProfessionalToolsUiState(
            selectedTool = ProfessionalTool.fromWireMode(
                savedStateHandle.get<String>(SELECTED_TOOL_KEY)
            ),
            context = savedStateHandle.get<String>(CONTEXT_KEY).orEmpty(),
            includeRuntimeOutput = savedStateHandle.get<Boolean>(INCLUDE_RUNTIME_KEY) ?: true
        )
    )
    val state: StateFlow<ProfessionalToolsUiState> = mutableState.asStateFlow()

    /**
     * Tracks the in-flight request so submit can refuse to start a second one while it is still
     * active.
     */
    private var requestJob: Job? = null

    fun selectTool(tool: ProfessionalTool) {
        // Reselecting the current tool returns early, so its existing result is not discarded.
        if (mutableState.value.selectedTool == tool) return
        savedStateHandle[SELECTED_TOOL_KEY] = tool.wireMode
        mutableState.value = mutableState.value.copy(
            selectedTool = tool,
            result = null,
            errorMessage = null
        )
    }

    fun updateContext(value: String) {
        // Clipped before saving, so a 5,000-character paste is stored and shown as only its first
        // 3,000 characters.
        val clipped = value.take(MAX_SAVED_CONTEXT_CHARS)
        savedStateHandle[CONTEXT_KEY] = clipped
        mutableState.value = mutableState.value.copy(
            context = clipped,
            result = null,
            errorMessage = null
        )
    }

    fun setIncludeRuntimeOutput(enabled: Boolean) {
        savedStateHandle[INCLUDE_RUNTIME_KEY] = enabled
        // Unlike the other setters, this keeps errorMessage and clears only the result.
        mutableState.value = mutableState.value.copy(
            includeRuntimeOutput = enabled,
            result = null
        )
    }

    fun submit(code: String, availableRuntimeOutput: String) {
        // A repeated submit while a request runs is ignored; it neither queues nor cancels the
        // first one.
        if (requestJob?.isActive == true) return
        val current = mutableState.value
        val normalizedContext = current.context.trim()
        // With the toggle off, runtime output counts as blank during validation, so context alone
        // must satisfy tools that require it.
        val normalizedRuntimeOutput = if (current.includeRuntimeOutput) {
            availableRuntimeOutput.trim()
        } else {
            ""
        }
        val validationMessage = validateInput(
            tool = current.selectedTool,
            code = code,
            context = normalizedContext,
            runtimeOutput = normalizedRuntimeOutput
        )
        if (validationMessage != null) {
            mutableState.value = current.copy(errorMessage = validationMessage)
            return
        }

        // Inputs are frozen with a fresh random id, so later edits in the UI cannot change what is
        // sent.
        val snapshot = ToolRequestSnapshot(
            requestId = UUID.randomUUID().toString(),
            tool = current.selectedTool,
            code = code,
            context = normalizedContext,
            runtimeOutput = normalizedRuntimeOutput
        )
        mutableState.value = current.copy(
            activeRequest = snapshot,
            result = null,
            errorMessage = null
        )
        // The outcome is merged into the latest state via mutableState.value rather than into
        // current, so edits made during the request are kept.
        requestJob = viewModelScope.launch {
            try {
                val result = ProfessionalToolsClient.request(snapshot)
                mutableState.value = mutableState.value.copy(
                    activeRequest = null,
                    result = result,
                    errorMessage = null
                )
            } catch (error: CancellationException) {
                // Cancellation, such as the ViewModel being cleared, is rethrown so the coroutine
                // ends instead of being shown as an error.
                throw error
            } catch (error: Throwable) {
                // Any other failure clears activeRequest and shows the exception message, or a
                // fixed fallback message when that is null or blank.
                mutableState.value = mutableState.value.copy(
                    activeRequest = null,
                    result = null,
                    errorMessage = error.message.orEmpty().ifBlank {
                        "云端专业工具暂时不可用，请稍后重试"
                    }
                )
            }
        }
    }

    fun clearResult() {
        mutableState.value = mutableState.value.copy(result = null, errorMessage = null)
    }

    private fun validateInput(
        tool: ProfessionalTool,
        code: String,
        context: String,
        runtimeOutput: String
    ): String? {
        if (code.isBlank()) return "请先在工作台输入 MATLAB 代码"
        // Limits are measured in UTF-8 bytes, not characters, so text with 3-byte characters
        // reaches them sooner: 6,001 such characters already exceed 18,000.
        val codeBytes = code.toByteArray(StandardCharsets.UTF_8).size
        // Two tools get a tighter 18,000-byte cap, checked before the general 50,000-byte cap. A
        // 20,000-byte input fails here for CODE_DOCTOR but passes for other tools.
        if (
            tool in setOf(ProfessionalTool.CODE_DOCTOR, ProfessionalTool.PERFORMANCE_OPTIMIZE) &&
            codeBytes > 18_000
        ) {
            return "当前代码较长，请先拆分为核心函数再使用这项工具"
        }
        if (codeBytes > 50_000) {
            return "MATLAB 代码过长，请精简后重试"
        }
        // Tools that require context accept either trimmed context or included runtime output;
        // only when both are blank is a tool-specific prompt returned.
        if (tool.contextRequired && context.isBlank() && runtimeOutput.isBlank()) {
            return if (tool == ProfessionalTool.HOMEWORK_REVIEW) {
                "请补充题目要求或评分标准"
            } else {
                "请补充实验目的、真实观察或运行输出"
            }
        }
        // null means the input passed every check.
        return null
    }

    companion object {
        /**
         * Keys for the three values persisted in SavedStateHandle.
         */
        private const val SELECTED_TOOL_KEY = "professional_selected_tool"
        private const val CONTEXT_KEY = "professional_context"
        private const val INCLUDE_RUNTIME_KEY = "professional_include_runtime"
        private const val MAX_SAVED_CONTEXT_CHARS = 3_000
    }
}

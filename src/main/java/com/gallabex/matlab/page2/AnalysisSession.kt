/*
 * Runs one code-analysis request at a time and keeps its inputs, loading flag and result for the
 * screen. start launches a coroutine that calls CodeAnalysisService, stores the document and
 * records usage. cancel stops it. Observers collect changes and then re-read the plain fields.
 */
package com.gallabex.matlab.page2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.gallabex.matlab.CodeAnalysisDocument
import com.gallabex.matlab.CodeAnalysisService
import com.gallabex.matlab.PaidFeature
import com.gallabex.matlab.UsageQuotaManager

import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AnalysisSession : ViewModel() {

    private var operationId = ""
    private var request: Job? = null
    /**
     * Only the change in value matters. Each increment makes the StateFlow emit, since equal
     * values would not be re-emitted.
     */
    private val _changes = MutableStateFlow(0L)

    val changes: StateFlow<Long> = _changes.asStateFlow()
    var observedCode: String? = null
    var goal: String? = null
    var contextText: String = ""
    var includeRuntime = false
    var loading = false
        private set
    var result: CodeAnalysisDocument? = null
    var resultId = ""

    fun start(
        code: String,
        goal: String,
        context: String,
        runtime: String,
        feature: PaidFeature,
        access: UsageQuotaManager
    ) {
        // A start while a request is running is ignored, so callers must cancel first.
        if (loading) return
        val id = UUID.randomUUID().toString()
        operationId = id
        loading = true
        result = null
        resultId = ""
        _changes.value += 1L
        request = viewModelScope.launch {
            try {
                val analysis = CodeAnalysisService.request(
                    code,
                    goal,
                    context,
                    runtime
                )
                // If the request was cancelled meanwhile, this throws, so no result is stored and
                // no usage is marked.
                ensureActive()
                result = analysis
                resultId = id
                if (!analysis.localFallback) access.markSucceeded(feature, id)
            } finally {
                // Only the operation that is still current clears the loading state
                if (operationId == id) {
                    loading = false
                    _changes.value += 1L
                }
            }
        }
    }

    fun cancel() {
        // Blanking the id stops the old coroutine's finally block from touching state. For
        // example, after cancel and a new start with id B, the old run sees B, not its own id, and
        // leaves loading true.
        operationId = ""
        request?.cancel()
        loading = false
        _changes.value += 1L
    }
}

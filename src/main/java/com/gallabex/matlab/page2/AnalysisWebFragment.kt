/*
 * Hosts the analysis web page in an AnalysisWebView and acts as its bridge. The page posts JSON
 * commands to handleCommand, and after each change sendState pushes a complete JSON snapshot back:
 * code, goal, context, runtime output, loading flag, result and code library. Code and console
 * output come from MatlabLabViewModel, the current result and per-page choices live in
 * AnalysisSession, and in math mode the tool selection, context and errors come from
 * ProfessionalToolsViewModel instead. Submitting checks the usage quota first and opens the pay
 * screen when the feature is blocked.
 */
package com.gallabex.matlab.page2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.gallabex.matlab.AnalysisWebContract
import com.gallabex.matlab.CodeAnalysisDocument
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.PaidFeature
import com.gallabex.matlab.ProfessionalTool
import com.gallabex.matlab.ProfessionalToolsViewModel
import com.gallabex.matlab.R
import com.gallabex.matlab.UsageQuotaManager
import com.gallabex.matlab.lab.ui.ConsoleStream
import com.gallabex.matlab.lab.ui.MatlabLabViewModel
import com.gallabex.muban.page1.DatabaseHelper
import com.gallabex.muban.page2.CodeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The analysis workbench page (assets/analysis/index.html) over the lab's code. Dashboard shows it
 * with mathMode false (analyze / interpret); ProfessionalToolsFragment with mathMode true, where the
 * professional tools run through ProfessionalToolsViewModel.
 */
abstract class AnalysisWebFragment(private val mathMode: Boolean) : Fragment() {
    internal val lab: MatlabLabViewModel by createViewModelLazy(
        MatlabLabViewModel::class,
        ActivityViewModelStoreProvider(this),
        factoryProducer = { MatlabLabViewModel.Factory(requireContext(), requireActivity()) },
    )
    internal val session: AnalysisSession by createViewModelLazy(
        AnalysisSession::class,
        OwnerViewModelStoreProvider(FragmentOwnerProvider(this)),
    )
    private val tools: ProfessionalToolsViewModel by createViewModelLazy(
        ProfessionalToolsViewModel::class,
        ActivityViewModelStoreProvider(this),
        factoryProducer = ActivityViewModelFactoryProvider(this),
    )
    /**
     * Created on first use. The first use must happen while the fragment is attached, because
     * creation calls requireContext.
     */
    internal val database by lazy { DatabaseHelper(requireContext()) }
    /**
     * Held while refreshLibrary reads the code library on the IO dispatcher.
     */
    internal val dbMutex = Mutex()
    private val accessManager by lazy { UsageQuotaManager(requireContext()) }

    /**
     * Reads and writes go to session, so the result and its id remain after the fragment's view is
     * destroyed and rebuilt.
     */
    internal var result: CodeAnalysisDocument?
        get() = session.result
        set(value) {
            session.result = value
        }
    internal var resultId: String
        get() = session.resultId
        set(value) {
            session.resultId = value
        }

    private var webView: AnalysisWebView? = null
    private var errorPanel: View? = null
    /**
     * Null until the page asks for the library. sendState then reports it as JSON null, and save
     * uses the null check to decide whether to reload it.
     */
    private var library: List<CodeItem>? = null
    /**
     * A one-shot message for the page. sendState sends it once and then clears it.
     */
    private var notice = ""

    /**
     * A goal chosen in session takes priority. Otherwise math mode uses the selected tool's wire
     * mode, and plain mode falls back to analyze.
     */
    private val goal: String
        get() = session.goal ?: if (mathMode) tools.state.value.selectedTool.wireMode else "analyze"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val page = AnalysisWebView(context, HandleCommandRef(this), ShowLoadErrorRef(this))
        webView = page
        // Hidden until showLoadError runs. It is added after the page, so it covers the page when
        // shown.
        val retryPanel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            addView(TextView(context).apply { text = "分析页面加载失败" })
            addView(Button(context).apply {
                text = "重试"
                // Retry hides the panel before reloading, so a second failure can show it again
                // through showLoadError.
                setOnClickListener {
                    errorPanel?.visibility = View.GONE
                    page.loadUrl(AnalysisWebView.PAGE_URL)
                }
            })
        }
        errorPanel = retryPanel
        return FrameLayout(context).apply {
            addView(page, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(retryPanel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        WatcherLauncher(this).run(viewLifecycleOwner.lifecycleScope)
        if (mathMode) {
            viewLifecycleOwner.lifecycleScope.launch {
                // Every tool state emission is pushed to the page, whether or not the result
                // changed.
                tools.state.collect { state ->
                    state.result?.let { toolResult ->
                        if (toolResult.analysis?.localFallback == false) {
                            // Usage is recorded only when localFallback is exactly false. A result
                            // with a null analysis is therefore never counted.
                            accessManager.markSucceeded(PaidFeature.PROFESSIONAL_TOOLS, toolResult.requestId)
                        }
                        // The result is copied only when the requestId is new, so repeated
                        // emissions of the same result do not reassign it.
                        if (resultId != toolResult.requestId) {
                            result = toolResult.analysis
                            resultId = toolResult.requestId
                        }
                    }
                    sendState()
                }
            }
        }
        // A submit that was sent to the pay screen runs again once the feature is unlocked.
        val handle = findNavController().currentBackStackEntry?.savedStateHandle
        // Both keys are removed rather than just read, so the resume runs once and does not repeat
        // when the view is recreated.
        val unlocked = handle?.remove<String>(UsageQuotaManager.PAYMENT_RESULT_KEY)
        val payload = handle?.remove<String>(UsageQuotaManager.PAYMENT_PAYLOAD_KEY)
        // The payload must be one of the known goals; anything else is dropped without submitting.
        if (unlocked != null && payload in AnalysisWebContract.goals) {
            session.goal = payload
            submit()
        }
    }

    override fun onDestroyView() {
        // The web view is disposed and both view references are cleared before super, so the
        // fragment keeps no reference to the destroyed views.
        webView?.dispose()
        webView = null
        errorPanel = null
        super.onDestroyView()
    }

    internal fun showLoadError() {
        errorPanel?.visibility = View.VISIBLE
    }

    /**
     * Joins stdout and stderr text in console order, skips SYSTEM entries, and keeps only the
     * first 20,000 characters.
     */
    private fun runtimeText(): String = lab.consoleState.value.entries
        .filter { it.stream != ConsoleStream.SYSTEM }
        .joinToString("") { it.text }
        .take(20_000)

    internal fun sendState() {
        // Does nothing while there is no page, that is, before onCreateView and after
        // onDestroyView.
        val page = webView ?: return
        // Each message is a complete snapshot, not a delta. A missing result, library or error is
        // sent as JSON null, and error is filled only in math mode.
        val state = JSONObject()
            .put("version", 1)
            .put("type", "state")
            .put("mathMode", mathMode)
            .put("code", lab.editorState.value.code)
            .put("canUndo", lab.canUndo.value)
            .put("goal", goal)
            .put("context", if (mathMode) tools.state.value.context else session.contextText)
            .put("includeRuntime", if (mathMode) tools.state.value.includeRuntimeOutput else session.includeRuntime)
            .put("runtime", runtimeText())
            .put("loading", if (mathMode) tools.state.value.activeRequest != null else session.loading)
            .put("result", result?.let(AnalysisWebContract::document) ?: JSONObject.NULL)
            .put("resultId", resultId)
            .put("error", (if (mathMode) tools.state.value.errorMessage else null) ?: JSONObject.NULL)
            .put("notice", notice)
            .put("library", library?.let { items ->
                JSONArray().apply { items.forEach { put(JSONObject().put("id", it.id).put("code", it.codeContent)) } }
            } ?: JSONObject.NULL)
        // Only math mode sends the tool list, with one object per ProfessionalTool in enum order.
        if (mathMode) {
            state.put("tools", JSONArray().apply {
                ProfessionalTool.values().forEach { tool ->
                    put(
                        JSONObject()
                            .put("wireMode", tool.wireMode)
                            .put("title", tool.title)
                            .put("subtitle", tool.subtitle)
                            .put("action", tool.action)
                            .put("contextLabel", tool.contextLabel)
                            .put("contextHint", tool.contextHint)
                            .put("contextRequired", tool.contextRequired),
                    )
                }
            })
        }
        // Cleared right after it is written into the snapshot, so a notice reaches the page in one
        // state message only.
        notice = ""
        page.send(state)
    }

    internal fun handleCommand(command: JSONObject) {
        // optString returns an empty string for a missing action, and any action not listed falls
        // through the when and is ignored.
        when (command.optString("action")) {
            "ready" -> sendState()
            "edit" -> lab.updateCode(command.optString("code"))
            "goal" -> command.optString("goal").takeIf { it in AnalysisWebContract.goals }?.let {
                // A goal outside AnalysisWebContract.goals is ignored without a reply to the page.
                session.goal = it
                if (mathMode) tools.selectTool(ProfessionalTool.fromWireMode(it))
                sendState()
            }
            "context" -> command.optString("text").take(MAX_CONTEXT_CHARS).let {
                // The text arrives already cut to MAX_CONTEXT_CHARS, so a 5,000-character paste
                // keeps only its first 3,000 characters.
                session.contextText = it
                if (mathMode) tools.updateContext(it)
                sendState()
            }
            "runtime" -> command.optBoolean("enabled").let {
                // optBoolean returns false when enabled is missing, which turns runtime output
                // off.
                session.includeRuntime = it
                if (mathMode) tools.setIncludeRuntimeOutput(it)
                sendState()
            }
            "submit" -> submit()
            "cancel" -> session.cancel()
            "save" -> save()
            "library" -> refreshLibrary()
            "load" -> library?.firstOrNull { it.id == command.optInt("id") }?.let { lab.updateCode(it.codeContent) }
            "delete" -> library?.firstOrNull { it.id == command.optInt("id") }?.let { item ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // The delete runs on the IO dispatcher, and the library is reloaded afterwards
                    // so the page receives the new list.
                    withContext(Dispatchers.IO) { DeleteCodeJob(this@AnalysisWebFragment, item).run() }
                    refreshLibrary()
                }
            }
            "undo" -> lab.undo()
            "clear" -> lab.clearEditor()
            "copyResult" -> result?.let { copy(it.toPlainText()) }
            "copyBlock" -> command.optString("text").takeIf { it.isNotBlank() }?.let(::copy)
            "share" -> result?.let { document ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, document.toPlainText())
                // Shares the same plain text that copyResult puts on the clipboard.
                startActivity(Intent.createChooser(send, "分享分析结果"))
            }
            "professional" -> findNavController().navigate(R.id.professionalToolsFragment)
            "settings" -> findNavController().navigate(R.id.settingFragment)
            "back" -> findNavController().navigateUp()
            "keyboard" -> (activity as? MainActivity)?.let { main ->
                if (command.optBoolean("visible")) main.hideBottomNavigationView()
                else if (!mathMode) main.showBottomNavigationView()
            }
        }
    }

    /** The lab's code, or null after telling the page that there is none. */
    private fun codeOrNotice(): String? = lab.editorState.value.code.takeIf { it.isNotBlank() } ?: run {
        // The notice tells the page that there is no code. The state is sent right away so the
        // notice appears.
        notice = "请先在工作台输入 MATLAB 代码"
        sendState()
        null
    }

    private fun submit() {
        // Blank code stops the submit here, after the page has been told.
        val code = codeOrNotice() ?: return
        val goal = goal
        // Professional tool goals use PROFESSIONAL_TOOLS and interpret uses CLOUD_RUN. Every other
        // goal, including analyze, uses CLOUD_ANALYSIS.
        val feature = when (goal) {
            "doctor", "grade", "optimize", "report" -> PaidFeature.PROFESSIONAL_TOOLS
            "interpret" -> PaidFeature.CLOUD_RUN
            else -> PaidFeature.CLOUD_ANALYSIS
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // The channel promotion is refreshed before canUse is called, so the quota check sees
            // its current state.
            accessManager.refreshChannelPromotion()
            if (!accessManager.canUse(feature)) {
                // When the feature is blocked, nothing is submitted. The pay screen receives the
                // feature name, with the goal as the resume payload.
                findNavController().navigate(
                    R.id.payFragment,
                    bundleOf(UsageQuotaManager.ARG_BLOCKED_FEATURE to feature.name, UsageQuotaManager.ARG_RESUME_PAYLOAD to goal),
                )
                return@launch
            }
            val includeRuntime = if (mathMode) tools.state.value.includeRuntimeOutput else session.includeRuntime
            if (mathMode) {
                tools.selectTool(ProfessionalTool.fromWireMode(goal))
                tools.submit(code, runtimeText())
            } else {
                // Runtime output is passed only when it is enabled; otherwise an empty string is
                // passed.
                session.start(code, goal, session.contextText, if (includeRuntime) runtimeText() else "", feature, accessManager)
            }
            // Sent right after starting, so the page sees the new loading state.
            sendState()
        }
    }

    private fun save() {
        val code = codeOrNotice() ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val id = withContext(Dispatchers.IO) { SaveCodeJob(this@AnalysisWebFragment, code).run() }
            // A negative id from SaveCodeJob counts as a failed save.
            notice = if (id >= 0) "已保存到代码库" else "保存失败，请重试"
            // refreshLibrary also calls sendState, so the notice reaches the page either way. The
            // library is reloaded only if the page has loaded it before.
            if (library != null) refreshLibrary() else sendState()
        }
    }

    private fun refreshLibrary() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The read holds dbMutex and runs off the main thread. sendState follows back on the
            // lifecycle scope.
            library = withContext(Dispatchers.IO) { dbMutex.withLock { database.getAllCodes() } }
            sendState()
        }
    }

    private fun copy(text: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label names the content as a MATLAB analysis result. A short toast confirms the
        // copy.
        clipboard.setPrimaryClip(ClipData.newPlainText("MATLAB 分析结果", text))
        Toast.makeText(requireContext(), "已复制", Toast.LENGTH_SHORT).show()
    }

    private companion object {
        /**
         * Upper limit on the context text taken from the page, counted in characters.
         */
        const val MAX_CONTEXT_CHARS = 3_000
    }
}

/*
 * Runs MATLAB-style code on the device by hosting an Octave WebAssembly page in a hidden WebView
 * and talking to it over a web message channel. initialize checks the bundled assets, then builds
 * a locked-down WebView that serves only the app's /assets/octave/ files. When the engine page
 * finishes loading, one port is handed to the page, and every reply is parsed into an EngineEvent.
 * run allows one request at a time, tracked by activeRunId and guarded by a coroutine timeout;
 * finishing, cancelling, timing out or crashing clears that id. Every outcome reaches callers
 * through the shared events flow, and release ends the engine for good.
 */
package com.gallabex.matlab.lab.engine

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebMessagePortCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class OctaveWasmEngine(context: Context) : LocalCodeEngine {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps a failing child from cancelling the scope, and the public methods switch
     * to this main dispatcher before touching the fields below.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * There is no replay, so events emitted while nobody collects are lost; while a collector
     * lags, up to 64 events queue before emit falls back to a suspending coroutine.
     */
    private val mutableEvents = MutableSharedFlow<EngineEvent>(extraBufferCapacity = 64)
    override val events: Flow<EngineEvent> = mutableEvents.asSharedFlow()

    private var webView: WebView? = null
    private var nativePort: WebMessagePortCompat? = null
    /**
     * Set only when the page reports EngineReady; cancel, timeout, reset and crashes clear it, so
     * run is refused until the page announces readiness again.
     */
    private var ready = false
    private var released = false
    private val pageLoaded = AtomicBoolean(false)
    private var activeRunId: String? = null
    private var activeRunStartedAt = 0L
    /**
     * Characters of console output already emitted for the active run; run resets it, and
     * emitConsole caps it at MAX_CONSOLE_CHARS.
     */
    private var emittedConsoleChars = 0
    private var outputLimitReported = false
    private var timeoutJob: Job? = null

    override suspend fun initialize() {
        withContext(Dispatchers.Main.immediate) {
            // Repeat calls never build a second view; after the renderer dies webView is null
            // again, which lets this rebuild it.
            if (released || ready || webView != null) return@withContext
            // This only checks that each path opens; isRuntimeInstalled applies stricter content
            // checks.
            val missing = REQUIRED_ASSETS.filterNot(::assetExists)
            if (missing.isNotEmpty()) {
                emit(EngineEvent.EngineUnavailable("本地运行内核尚未安装：缺少 ${missing.joinToString()}"))
                return@withContext
            }
            createWebView()
        }
    }

    override suspend fun run(request: RunRequest) {
        withContext(Dispatchers.Main.immediate) {
            if (released) return@withContext
            // nativePort stays null until the page has loaded and the channel handshake has been
            // posted.
            if (!ready || nativePort == null) {
                emit(EngineEvent.EngineUnavailable("Octave-WASM 内核尚未就绪"))
                return@withContext
            }
            // The rejected request gets its own Stderr and Finished events, while activeRunId is
            // left alone so the running job continues.
            if (activeRunId != null) {
                emit(
                    EngineEvent.Stderr(
                        request.runId,
                        "已有代码正在运行，请先停止当前任务。",
                        EngineError(EngineErrorKind.RUNTIME, "已有代码正在运行", "Concurrent run rejected"),
                    ),
                )
                emit(EngineEvent.Finished(request.runId, success = false, elapsedMillis = 0))
                return@withContext
            }
            // Code that fails the sandbox policy is reported and never posted to the page.
            MatlabSandboxPolicy.validate(request.code)?.let { error ->
                emit(EngineEvent.Stderr(request.runId, error.friendlyMessage, error))
                emit(EngineEvent.Finished(request.runId, success = false, elapsedMillis = 0))
                return@withContext
            }
            // The id is set before posting so that replies tagged with this runId pass ifCurrent.
            activeRunId = request.runId
            activeRunStartedAt = System.currentTimeMillis()
            emittedConsoleChars = 0
            outputLimitReported = false
            post(EngineProtocol.runMessage(request))
            timeoutJob?.cancel()
            // The id is checked again when the delay ends, because a finished or cancelled run
            // clears it before the timer fires.
            timeoutJob = scope.launch {
                delay(request.timeoutMillis)
                if (activeRunId == request.runId) handleTimeout(request.runId)
            }
        }
    }

    override suspend fun cancel(runId: String?) {
        withContext(Dispatchers.Main.immediate) {
            // A null runId cancels whatever is running; a non-matching id is ignored.
            val current = activeRunId ?: return@withContext
            if (runId != null && current != runId) return@withContext
            timeoutJob?.cancel()
            activeRunId = null
            // Cleared so that no new run starts until the page reports EngineReady after handling
            // the cancel.
            ready = false
            post(EngineProtocol.command("cancel", current))
            // Cancelled is emitted locally at once; a later Cancelled from the page is dropped by
            // ifCurrent, because activeRunId is already null.
            emit(EngineEvent.Cancelled(current))
        }
    }

    override suspend fun resetSession() {
        withContext(Dispatchers.Main.immediate) {
            // The active run is closed locally; the page learns of it only through the reset
            // command below.
            activeRunId?.let { runId ->
                timeoutJob?.cancel()
                emit(EngineEvent.Cancelled(runId))
            }
            activeRunId = null
            ready = false
            // With no view or port, initialize builds the page from scratch; otherwise the
            // existing page is asked to reset and is expected to send EngineReady again.
            if (webView == null || nativePort == null) {
                initialize()
            } else {
                post(EngineProtocol.command("reset"))
            }
        }
    }

    override suspend fun release() {
        withContext(Dispatchers.Main.immediate) {
            if (released) return@withContext
            // Set first, so initialize and run become no-ops from here on.
            released = true
            timeoutJob?.cancel()
            activeRunId = null
            ready = false
            // A failure while posting must not stop the teardown that follows.
            runCatching { post(EngineProtocol.command("release")) }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_PORT_CLOSE)) {
                nativePort?.close()
            }
            nativePort = null
            webView?.apply {
                stopLoading()
                loadUrl("about:blank")
                clearHistory()
                removeAllViews()
                destroy()
            }
            webView = null
            // Cancelling the scope last stops any pending timeout or queued emit coroutines.
            scope.cancel()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView() {
        // Maps https requests for APP_ASSET_HOST under /assets/ to the APK's asset folder, so the
        // page loads with an https origin and no file access.
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain(APP_ASSET_HOST)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(appContext))
            .build()
        val view = WebView(appContext)
        webView = view
        view.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            allowFileAccess = false
            allowContentAccess = false
            domStorageEnabled = false
            databaseEnabled = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            loadsImagesAutomatically = false
            blockNetworkImage = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
        }
        // CookieManager is a process-wide singleton, so this setting reaches every WebView in the
        // app, not only this one.
        CookieManager.getInstance().apply {
            setAcceptCookie(false)
            setAcceptThirdPartyCookies(view, false)
        }
        view.webViewClient = LocalOnlyWebViewClient(
            assetLoader = assetLoader,
            onPageReady = ::installMessageChannel,
            onRendererGone = { didCrash ->
                val runId = activeRunId
                activeRunId = null
                ready = false
                // The view is destroyed, so initialize or resetSession builds a new one.
                webView = null
                nativePort = null
                pageLoaded.set(false)
                emit(
                    EngineEvent.EngineCrashed(
                        runId = runId,
                        reason = if (didCrash) "Octave-WASM 渲染进程异常退出" else "Octave-WASM 渲染进程已终止",
                        recoverable = false,
                    ),
                )
            },
        )
        // Nothing else happens until onPageFinished reports ENGINE_URL, which triggers
        // installMessageChannel.
        view.loadUrl(ENGINE_URL)
    }

    private fun installMessageChannel() {
        val view = webView ?: return
        // onPageFinished can fire more than once for the same page, so this flag lets the channel
        // be created only once. It is cleared only when the renderer is gone and the view is
        // rebuilt.
        if (!pageLoaded.compareAndSet(false, true)) return
        // All four message features are required; without any one of them the engine reports
        // unavailable and never becomes ready.
        if (
            !WebViewFeature.isFeatureSupported(WebViewFeature.CREATE_WEB_MESSAGE_CHANNEL) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.POST_WEB_MESSAGE) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_PORT_SET_MESSAGE_CALLBACK) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_PORT_POST_MESSAGE)
        ) {
            emit(EngineEvent.EngineUnavailable("当前系统 WebView 不支持安全消息通道，请更新 Android System WebView"))
            return
        }
        // The native side keeps ports[0], and ports[1] is transferred to the page along with the
        // handshake string, addressed only to APP_ORIGIN.
        val ports = WebViewCompat.createWebMessageChannel(view)
        nativePort = ports[0]
        ports[0].setWebMessageCallback(
            object : WebMessagePortCompat.WebMessageCallbackCompat() {
                override fun onMessage(port: WebMessagePortCompat, message: WebMessageCompat?) {
                    // Messages that are null or carry no string data are ignored.
                    message?.data?.let(::handleProtocolMessage)
                }
            },
        )
        WebViewCompat.postWebMessage(
            view,
            WebMessageCompat(PORT_HANDSHAKE, arrayOf(ports[1])),
            Uri.parse(APP_ORIGIN),
        )
    }

    private fun handleProtocolMessage(text: String) {
        // An unparsable message becomes a non-recoverable crash for the current run, while a null
        // parse result is silently ignored.
        val event = runCatching { EngineProtocol.parse(text) }.getOrElse { error ->
            emit(
                EngineEvent.EngineCrashed(
                    runId = activeRunId,
                    reason = "内核消息格式错误：${error.message.orEmpty()}",
                    recoverable = false,
                ),
            )
            return
        } ?: return
        // Console output goes through the character cap, and run-scoped events from any run other
        // than the active one are dropped.
        when (event) {
            EngineEvent.EngineReady -> {
                ready = true
                emit(event)
            }
            is EngineEvent.EngineUnavailable -> {
                ready = false
                emit(event)
            }
            is EngineEvent.Stdout -> emitConsole(event.runId, event.text, stderr = false)
            is EngineEvent.Stderr -> emitConsole(event.runId, event.text, stderr = true, error = event.error)
            is EngineEvent.WorkspaceChanged -> ifCurrent(event.runId) { emit(event) }
            is EngineEvent.PlotCreated -> ifCurrent(event.runId) { emit(event) }
            is EngineEvent.Finished -> ifCurrent(event.runId) {
                timeoutJob?.cancel()
                activeRunId = null
                // If the page reports 0 or less, the time is measured locally; for example, a
                // start at 10_000 and a finish at 12_500 give 2_500.
                emit(event.copy(elapsedMillis = elapsedSinceStart(event.elapsedMillis)))
            }
            is EngineEvent.Cancelled -> ifCurrent(event.runId) {
                timeoutJob?.cancel()
                activeRunId = null
                emit(event)
            }
            is EngineEvent.EngineCrashed -> {
                // A crash without a runId affects the whole engine, while one tagged with an older
                // run is ignored.
                if (event.runId == null || event.runId == activeRunId) {
                    timeoutJob?.cancel()
                    activeRunId = null
                    ready = false
                    emit(event)
                }
            }
        }
    }

    private fun emitConsole(runId: String, text: String, stderr: Boolean, error: EngineError? = null) {
        ifCurrent(runId) {
            // Example: with 99_990 chars already sent and 25 new ones, remaining is 10, so 10
            // chars are emitted and the notice follows; later chunks see 0 remaining and emit
            // nothing, and the notice is not repeated.
            val remaining = (MAX_CONSOLE_CHARS - emittedConsoleChars).coerceAtLeast(0)
            if (remaining > 0) {
                val chunk = text.take(remaining)
                emittedConsoleChars += chunk.length
                emit(if (stderr) EngineEvent.Stderr(runId, chunk, error) else EngineEvent.Stdout(runId, chunk))
            }
            if (text.length > remaining && !outputLimitReported) {
                outputLimitReported = true
                emit(
                    EngineEvent.Stderr(
                        runId,
                        "\n[控制台输出已达到 $MAX_CONSOLE_CHARS 字符上限，后续内容已截断]\n",
                        EngineError(
                            EngineErrorKind.RESOURCE_LIMIT,
                            "控制台输出过多，已安全截断",
                            "Console output limit reached",
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Behaves like cancel but adds a TIMEOUT Stderr before Cancelled.
     */
    private fun handleTimeout(runId: String) {
        if (activeRunId != runId) return
        activeRunId = null
        ready = false
        post(EngineProtocol.command("cancel", runId))
        val error = EngineError(
            EngineErrorKind.TIMEOUT,
            "运行时间过长，已停止任务并重建本地会话",
            "Execution timed out",
        )
        emit(EngineEvent.Stderr(runId, error.friendlyMessage, error))
        emit(EngineEvent.Cancelled(runId))
    }

    /**
     * Plain equality, so output from a run that was cancelled, timed out or finished is discarded.
     */
    private inline fun ifCurrent(runId: String?, block: () -> Unit) {
        if (activeRunId == runId) block()
    }

    private fun elapsedSinceStart(reported: Long): Long =
        if (reported > 0L) reported else System.currentTimeMillis() - activeRunStartedAt

    /**
     * Does nothing when the feature is missing or the port is not yet created, so a command sent
     * before the handshake is lost.
     */
    private fun post(message: String) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_PORT_POST_MESSAGE)) {
            nativePort?.postMessage(WebMessageCompat(message))
        }
    }

    private fun emit(event: EngineEvent) {
        if (!mutableEvents.tryEmit(event)) {
            scope.launch { mutableEvents.emit(event) }
        }
    }

    /**
     * A zero-length file counts as present here, unlike in exists inside isRuntimeInstalled, which
     * needs at least one byte.
     */
    private fun assetExists(path: String): Boolean = runCatching {
        appContext.assets.open(path).use { true }
    }.getOrDefault(false)

    private class LocalOnlyWebViewClient(
        private val assetLoader: WebViewAssetLoader,
        private val onPageReady: () -> Unit,
        private val onRendererGone: (Boolean) -> Unit,
    ) : WebViewClientCompat() {
        // Any https request to the asset host outside /assets/octave/, or any file the loader
        // cannot serve, gets an empty 403 instead of reaching the network.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse {
            val url = request.url
            return if (
                url.scheme == "https" &&
                url.host == APP_ASSET_HOST &&
                url.path?.startsWith("/assets/octave/") == true
            ) {
                assetLoader.shouldInterceptRequest(url) ?: forbiddenResponse()
            } else {
                forbiddenResponse()
            }
        }

        // Returning true blocks navigation, so the view can only move between pages inside the
        // engine folder.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            return !(
                url.scheme == "https" &&
                    url.host == APP_ASSET_HOST &&
                    url.path?.startsWith("/assets/octave/") == true
                )
        }

        // Only the exact engine URL counts, so finished loads of other pages never install the
        // channel.
        override fun onPageFinished(view: WebView, url: String) {
            if (url == ENGINE_URL) onPageReady()
        }

        // Returning true tells WebView the app has handled the loss, which keeps the app process
        // alive; references are cleared by the callback before the view is destroyed.
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            onRendererGone(detail.didCrash())
            view.destroy()
            return true
        }

        private fun forbiddenResponse() = WebResourceResponse(
            "text/plain",
            "utf-8",
            403,
            "Blocked",
            mapOf("Cache-Control" to "no-store"),
            ByteArrayInputStream(ByteArray(0)),
        )
    }

    companion object {
        const val MAX_CONSOLE_CHARS = 100_000
        const val MAX_MATRIX_ELEMENTS = 1_000_000
        private const val APP_ASSET_HOST = "appassets.androidplatform.net"
        private const val APP_ORIGIN = "https://$APP_ASSET_HOST"
        private const val ENGINE_URL = "$APP_ORIGIN/assets/octave/engine.html"
        private const val PORT_HANDSHAKE = "MATLAB_LAB_PORT_V1"
        private val REQUIRED_ASSETS = listOf(
            "octave/engine.html",
            "octave/octave-worker.js",
            "octave/octave.js",
            "octave/octave.wasm",
        )

        /**
         * This is stricter than the check in initialize: the worker and html files must be
         * non-empty, octave.js must contain the module factory name, and the wasm file must start
         * with the expected header.
         */
        fun isRuntimeInstalled(context: Context): Boolean {
            val assets = context.applicationContext.assets
            fun exists(path: String) = runCatching { assets.open(path).use { it.read() != -1 } }.getOrDefault(false)
            fun contains(path: String, marker: String): Boolean = runCatching {
                assets.open(path).bufferedReader().use { reader ->
                    val buffer = CharArray(256 * 1024)
                    // Only the characters returned by this single read call, at most 256 * 1024,
                    // are searched, so a marker placed later in the file is not found.
                    val count = reader.read(buffer)
                    count > 0 && String(buffer, 0, count).contains(marker)
                }
            }.getOrDefault(false)
            // A WebAssembly binary starts with the bytes "\0asm".
            fun hasWasmMagic(): Boolean = runCatching {
                assets.open("octave/octave.wasm").use { input ->
                    val header = ByteArray(4)
                    input.read(header) == 4 &&
                        header.contentEquals(byteArrayOf(0x00, 0x61, 0x73, 0x6D))
                }
            }.getOrDefault(false)
            return exists("octave/engine.html") &&
                exists("octave/octave-worker.js") &&
                contains("octave/octave.js", "createOctaveModule") &&
                hasWasmMagic()
        }
    }
}

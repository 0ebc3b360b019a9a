/*
 * Sends one analysis request as a JSON object with code, mode, context and runtime_output, and
 * turns the reply text into a document. request suspends in await, which bridges OkHttp's callback
 * to the coroutine. A failed transport or a non-success status arrives as an exception for request
 * to catch, while cancellation passes straight through.
 */
package com.gallabex.matlab

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Cloud code analysis: posts the code with its goal, context and runtime output to
 * CloudServiceConfig.ENDPOINT and shapes the reply with AnalysisQuality. Any failure other than
 * cancellation gives BasicCodeAnalysis's local document (localFallback), which is not counted as a use.
 */
object CodeAnalysisService {
    /**
     * Shared by every call. A reply slower than the 45-second read timeout fails and yields the
     * local fallback.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun request(code: String, mode: String, context: String, runtimeOutput: String): CodeAnalysisDocument =
        try {
            val body = JSONObject()
                .put("code", code)
                .put("mode", mode)
                .put("context", context)
                .put("runtime_output", runtimeOutput)
                .toString()
            val request = Request.Builder()
                .url(ServiceEndpoints.resolve(CloudServiceConfig.ENDPOINT))
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // Only a successful HTTP reply reaches parsing; its body is passed on as text.
            val reply = client.newCall(request).await()
            AnalysisQuality.prepare(CodeAnalysisParser.parseResponse(reply), code, goal = mode, context = context, runtime = runtimeOutput)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Parse and prepare failures land here as well, not just network errors.
            BasicCodeAnalysis.create(code, mode, context, runtimeOutput)
        }

    /** Runs the call on OkHttp's threads; cancelling the coroutine cancels the call. */
    private suspend fun Call.await(): String = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        // The cancellation hook is registered before enqueue, so a cancellation that arrives
        // mid-flight cancels the OkHttp call.
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)

            // use closes the response once the body has been read or the error raised. A missing
            // body resumes with an empty string.
            override fun onResponse(call: Call, response: Response) = response.use {
                if (it.isSuccessful) continuation.resume(it.body?.string().orEmpty())
                else continuation.resumeWithException(IOException("HTTP ${it.code}"))
            }
        })
    }
}

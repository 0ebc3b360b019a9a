/*
 * Asks the authorization endpoint whether access should change for the fixed channel and a given
 * application id, blocking the calling thread on an HTTP GET. The body goes to
 * PromotionProtocol.parse together with the same channel, id and the caller's clock. Connection
 * failures and timeouts surface as IOException, while a non-2xx status throws
 * IllegalStateException from check.
 */
package com.gallabex.matlab

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

object ChannelAccess {
    const val AUTHORIZATION_ENDPOINT =
        "http://auth.example/panduanzhifu/matlab11.php"
    const val CHANNEL_ID = "mi"

    /**
     * This client is shared by all calls, and a stalled server fails after 12 seconds to connect
     * or 12 to read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    @Throws(IOException::class)
    fun query(applicationId: String, nowEpochSeconds: Long): ChannelAuthorizationDecision? {
        // The endpoint passes through ServiceEndpoints.resolve first, and toHttpUrl throws
        // IllegalArgumentException if the result is not a valid http or https URL.
        val url = ServiceEndpoints.resolve(AUTHORIZATION_ENDPOINT).toHttpUrl().newBuilder()
            .addQueryParameter("channel", CHANNEL_ID)
            .addQueryParameter("app_id", applicationId)
            .build()
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        // The use block closes the response on return or throw; a missing body reaches parse as an
        // empty string.
        client.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "Check failed." }
            return PromotionProtocol.parse(
                body = response.body?.string().orEmpty(),
                expectedChannel = CHANNEL_ID,
                expectedApplicationId = applicationId,
                nowEpochSeconds = nowEpochSeconds
            )
        }
    }
}

/*
 * Carries script source to run, with an id that defaults to a random UUID and a timeout in
 * milliseconds. Construction fails for code over 100,000 characters or a timeout outside 1 to 60
 * seconds.
 */
package com.gallabex.matlab.lab.engine

import java.util.UUID

data class RunRequest(
    val code: String,
    val runId: String = UUID.randomUUID().toString(),
    val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
) {
    init {
        require(code.length <= MAX_CODE_LENGTH) { "代码长度超过限制" }
        // Both range ends are inclusive; the 15,000 ms default lies inside.
        require(timeoutMillis in 1_000..MAX_TIMEOUT_MILLIS) { "运行超时配置无效" }
    }

    companion object {
        const val MAX_CODE_LENGTH: Int = 100_000
        const val DEFAULT_TIMEOUT_MILLIS: Long = 15_000
        const val MAX_TIMEOUT_MILLIS: Long = 60_000
    }
}

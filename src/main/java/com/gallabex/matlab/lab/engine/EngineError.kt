/*
 * Error details carried by Stderr events: category, user-facing text, raw message and optional
 * source position.
 */
package com.gallabex.matlab.lab.engine

data class EngineError(
    val kind: EngineErrorKind,
    val friendlyMessage: String,
    val rawMessage: String,
    val line: Int? = null,
    val column: Int? = null
)

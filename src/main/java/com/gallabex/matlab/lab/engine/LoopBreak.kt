/*
 * A RuntimeException with no message or cause, and without suppression or a stack trace.
 */
package com.gallabex.matlab.lab.engine

internal class LoopBreak : RuntimeException(
    null,
    null,
    /* enableSuppression = */ false,
    /* writableStackTrace = */ false,
)

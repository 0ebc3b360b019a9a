/*
 * A control exception with no message or cause, and without suppression or a stack trace.
 */
package com.gallabex.matlab.lab.engine

internal class LoopContinue : RuntimeException(
    null,
    null,
    /* enableSuppression = */ false,
    /* writableStackTrace = */ false,
)

/*
 * Defines an internal exception with no message or cause, suppression disabled and no stack trace.
 */
package com.gallabex.matlab.lab.engine

internal class ScriptReturn : RuntimeException(null, null, false, false)

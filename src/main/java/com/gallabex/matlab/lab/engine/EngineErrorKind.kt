/*
 * Error categories for EngineError, covering syntax, runtime, security, timeout, resource-limit
 * and internal failures.
 */
package com.gallabex.matlab.lab.engine

enum class EngineErrorKind { SYNTAX, RUNTIME, SECURITY, TIMEOUT, RESOURCE_LIMIT, INTERNAL }

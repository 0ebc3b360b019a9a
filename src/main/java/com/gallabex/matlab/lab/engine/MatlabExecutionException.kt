/*
 * Engine error that carries an EngineErrorKind, a friendly message for the user, the raw message,
 * and the source line and column.
 */
package com.gallabex.matlab.lab.engine

class MatlabExecutionException(
    val kind: EngineErrorKind,
    val friendlyMessage: String,
    override val message: String,
    val line: Int,
    val column: Int,
) : RuntimeException(message) {
    /**
     * Each factory fixes the kind (syntax, runtime or resource limit), so callers pass only the
     * messages and position.
     */
    companion object {
        fun syntax(friendly: String, raw: String, line: Int, column: Int) =
            MatlabExecutionException(EngineErrorKind.SYNTAX, friendly, raw, line, column)

        fun runtime(friendly: String, raw: String, line: Int, column: Int) =
            MatlabExecutionException(EngineErrorKind.RUNTIME, friendly, raw, line, column)

        fun resource(friendly: String, raw: String, line: Int, column: Int) =
            MatlabExecutionException(EngineErrorKind.RESOURCE_LIMIT, friendly, raw, line, column)
    }
}

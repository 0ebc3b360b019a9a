package com.gallabex.matlab.lab.engine

import android.content.Context

/** Selects the installed Octave runtime when present, otherwise the embedded MATLAB engine. */
object LocalCodeEngineFactory {
    fun create(context: Context): LocalCodeEngine =
        if (OctaveWasmEngine.isRuntimeInstalled(context)) {
            // Uses the application context, so the engine keeps no reference to the caller's
            // context.
            OctaveWasmEngine(context.applicationContext)
        } else {
            EmbeddedMatlabEngine()
        }
}

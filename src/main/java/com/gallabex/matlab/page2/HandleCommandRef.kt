/*
 * Wraps fragment.handleCommand as a function object, for places that expect a (JSONObject) -> Unit
 * callback.
 */
package com.gallabex.matlab.page2

import org.json.JSONObject

internal class HandleCommandRef(private val fragment: AnalysisWebFragment) : (JSONObject) -> Unit {
    override fun invoke(command: JSONObject) = fragment.handleCommand(command)
}

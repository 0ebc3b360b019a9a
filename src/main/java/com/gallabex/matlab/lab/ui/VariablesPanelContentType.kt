/*
 * Reports no content type, returning null for every item.
 */
package com.gallabex.matlab.lab.ui

private object VariablesPanelContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

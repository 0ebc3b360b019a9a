package com.gallabex.matlab

/**
 * The one setting that points the app's remote endpoints at another server: when the system
 * property [PROPERTY] holds a base such as "http://127.0.0.1:8080", each endpoint keeps its path
 * and query but goes to that base. Without the setting the URLs in the code are used as they are.
 */
object ServiceEndpoints {
    const val PROPERTY = "matlab.services.base"

    fun resolve(url: String): String {
        val base = System.getProperty(PROPERTY)?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: return url
        // A URL with no path after the host gives the bare base.
        val path = url.substringAfter("://").let { rest -> rest.indexOf('/').let { if (it < 0) "" else rest.substring(it) } }
        return base + path
    }
}

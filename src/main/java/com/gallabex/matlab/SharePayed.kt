/*
 * Wraps SharedPreferences access. String values use a private file named "default", while ints use
 * the app's default preferences file. Because of this, the string and int helpers read and write
 * separate stores.
 */
package com.gallabex.matlab

import android.content.Context
import android.preference.PreferenceManager

object SharePayed {
    fun putString(key: String, value: String?, context: Context) {
        // Null or blank values are skipped, leaving any earlier value in place; commit writes
        // synchronously.
        if (value.isNullOrBlank()) return
        context.applicationContext
            .getSharedPreferences("default", Context.MODE_PRIVATE)
            .edit()
            .putString(key, value)
            .commit()
    }

    fun getString(key: String, context: Context): String? {
        val value = context.applicationContext
            .getSharedPreferences("default", Context.MODE_PRIVATE)
            .all[key]
        // Non-string values are read as flags: true or any nonzero number gives "1", while false
        // or zero gives null, so a stored Int 2 returns "1".
        return when (value) {
            is String -> value
            is Boolean -> if (value) "1" else null
            is Number -> if (value.toInt() != 0) "1" else null
            else -> null
        }
    }

    fun putInt(key: String, value: Int, context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            .edit()
            .putInt(key, value)
            .apply()
    }

    fun getInt(key: String, defaultValue: Int, context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            .getInt(key, defaultValue)
    }
}

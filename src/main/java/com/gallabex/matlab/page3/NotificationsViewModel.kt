/*
 * Exposes a fixed string as read-only LiveData, backed by a private mutable holder that is filled
 * in at construction.
 */
package com.gallabex.matlab.page3

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class NotificationsViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is notifications Fragment"
    }
    val text: LiveData<String> = _text
}

/*
 * Holds a fixed dashboard label in LiveData and exposes it read-only, so only this ViewModel can
 * change it.
 */
package com.gallabex.matlab.page2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DashboardViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is dashboard Fragment"
    }
    val text: LiveData<String> = _text
}

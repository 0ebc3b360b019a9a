/*
 * Returns the host activity's ViewModelStore on each call, so ViewModels fetched through it are
 * scoped to that activity.
 */
package com.gallabex.matlab.page2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * 初始化为一个Fragment来时获取所属Activity
 * */
class ActivityViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}

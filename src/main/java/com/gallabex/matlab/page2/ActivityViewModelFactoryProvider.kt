/*
 * Returns the host activity's default ViewModel factory on each call. Invoke it only while the
 * fragment is attached, because requireActivity throws otherwise.
 */
package com.gallabex.matlab.page2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProvider(private val fragment: Fragment) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}

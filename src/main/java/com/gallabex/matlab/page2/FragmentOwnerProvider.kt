/*
 * Returns the same fragment on each call, which makes it its own owner.
 */
package com.gallabex.matlab.page2

import androidx.fragment.app.Fragment

/**
 * 初始化为一个Fragment来设置自身为owner
 * */
class FragmentOwnerProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}

/*
 * Inflates the settings layout and wires its cards and close button. Each of the three cards
 * navigates to yinsiFragment with its own page key, and the close button pops the back stack.
 * onStart calls hideBottomNavigationView on the host every time the fragment starts, but only if
 * the host is a MainActivity.
 */
package com.gallabex.matlab.page2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.R

class SettingFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        //加载碎片的布局
        val view = inflater.inflate(R.layout.fragment_setting, container, false)
        //加载yinsi_card的点击影响事件
        view.findViewById<View>(R.id.yinsi_card).setOnClickListener {
            // The key is passed under the canshu argument, and yinsi, xieyi and fankui are the
            // only values sent from here.
            openLegalPage("yinsi")
        }
        //加载xieyi_card的点击影响事件
        view.findViewById<View>(R.id.xieyi_card).setOnClickListener {
            openLegalPage("xieyi")
        }
        //加载fankui_card的点击影响事件
        view.findViewById<View>(R.id.fankui_card).setOnClickListener {
            openLegalPage("fankui")
        }
        //加载关闭按钮
        view.findViewById<View>(R.id.third_close_button2).setOnClickListener {
            // Returns to the previous destination rather than navigating anywhere new.
            findNavController().popBackStack()
        }
        return view
    }

    /**
     * 跳转到 yinsiFragment
     *
     * 使用导航控制器跳转到 yinsiFragment，并通过参数传递页面标识。
     *
     * @param page 页面标识符，用于区分不同的页面
     */
    private fun openLegalPage(page: String) {
        // 使用导航控制器跳转到 yinsiFragment
        findNavController().navigate(R.id.yinsiFragment, Bundle().apply {
            // 传递页面标识参数
            putString("canshu", page)
        })
    }

    override fun onStart() {
        super.onStart()
        (activity as? MainActivity)?.hideBottomNavigationView()
    }
}

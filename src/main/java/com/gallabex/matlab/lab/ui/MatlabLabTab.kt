/*
 * Enumerates three panel tabs, each carrying its Chinese display title.
 */
package com.gallabex.matlab.lab.ui

enum class MatlabLabTab(val title: String) {
    Console("控制台"),
    Variables("变量"),
    Plot("绘图"),
}

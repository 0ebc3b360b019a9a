/*
 * Pairs a sample's title and description with its source code.
 */
package com.gallabex.matlab.lab.ui

data class MatlabExample(
    val title: String,
    val description: String,
    val code: String,
)

package com.gallabex.matlab.lab.ui

import androidx.compose.ui.geometry.Offset

// Swallows taps without acting on them.
internal val NoOpOffsetHandler: (Offset) -> Unit = {}

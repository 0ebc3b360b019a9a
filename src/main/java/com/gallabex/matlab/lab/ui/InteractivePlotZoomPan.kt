/*
 * Folds each transform gesture step into shared zoom and pan state, multiplying zoom by the step's
 * factor and adding its pan offset.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class InteractivePlotZoomPan(
    private val zoom: MutableState<Float>,
    private val pan: MutableState<Offset>
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(
        centroid: Offset,
        panChange: Offset,
        zoomChange: Float,
        rotation: Float
    ) {
        // Zoom stays within 1 to 8, so zoom 6 with a factor of 2 gives 12, stored as 8.
        zoom.value = (zoom.value * zoomChange).coerceIn(1f, 8f)
        // 缩放回到 1 倍时平移归零。
        pan.value = if (zoom.value == 1f) {
            Offset.Zero
        } else {
            pan.value + panChange
        }
    }
}

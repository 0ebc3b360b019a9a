/*
 * Renders the engine-unavailable banner for the given run state inside an animated-visibility
 * scope, passing MatlabLabRouteNoOp1 and MatlabLabRouteNoOp2 as its other arguments.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

private class KernelNoticeContent(
    private val runState: RunUiState
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        EngineUnavailableBanner(runState, MatlabLabRouteNoOp1, MatlabLabRouteNoOp2)
    }
}

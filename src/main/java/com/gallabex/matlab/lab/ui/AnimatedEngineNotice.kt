/*
 * Renders EngineUnavailableBanner as the content of an animated-visibility slot, with the scope as
 * receiver, passing the run state and both MatlabLabRouteNoOp values.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

private class AnimatedEngineNotice(
    private val runState: RunUiState,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        with(scope) {
            EngineUnavailableBanner(runState, MatlabLabRouteNoOp1, MatlabLabRouteNoOp2)
        }
    }
}

/*
 * Semantics block that marks a node as a polite live region, so accessibility services announce
 * its content changes without interrupting speech already in progress.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion

internal object ResultCommandDockLiveRegion : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.liveRegion = LiveRegionMode.Polite
    }
}

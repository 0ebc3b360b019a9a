/*
 * A semantics block that marks a node as a polite live region, so accessibility services announce
 * its changes without interrupting current speech.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion

val politeLiveRegion: SemanticsPropertyReceiver.() -> Unit = {
    liveRegion = LiveRegionMode.Polite
}

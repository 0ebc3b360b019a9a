/*
 * Lays out a dialog card inside a constrained box, with a scrollable body holding the title and
 * text, then a divider, then the action buttons. The card is capped at 560dp wide and at the box's
 * maximum height. The body gives up height first, so the buttons stay visible while long text
 * scrolls. Each slot gets its own content color, and the buttons sit in a row or are stacked,
 * depending on font scale and width.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
fun BoxWithConstraintsScope.SafeFormDialogBoxContent(
    title: (@Composable () -> Unit),
    text: (@Composable () -> Unit),
    confirmButton: (@Composable () -> Unit),
    dismissButton: (@Composable () -> Unit)
) {
    // Read from the BoxWithConstraints scope so that the Surface's height cap matches the space
    // the box was given.
    val maxHeight = maxHeight
    val fontScale = LocalDensity.current.fontScale
    // Large fonts or narrow windows put the action buttons below each other
    val stackActions = fontScale >= 1.50f || maxWidth < 320.dp
    val shape = MaterialTheme.shapes.large
    Surface(
        modifier = Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            // Consumes taps so they do not reach the area behind the dialog
            .pointerInput(Unit) {
                // The handler is empty, but the detector still consumes taps that land inside the
                // card.
                detectTapGestures { }
            },
        shape = shape,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val scrollState = rememberScrollState()
            // Using weight(1f, fill = false) lets this body shrink below its content height when
            // the card reaches maxHeight, so the body scrolls instead of pushing the divider and
            // buttons out. A short body still wraps its content and does not stretch the card.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(scrollState)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
                    title()
                }
                CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant) {
                    text()
                }
            }

            Divider(
                modifier = Modifier,
                color = MaterialTheme.colorScheme.outlineVariant,
            )
            // Primary becomes the default content color for both buttons unless a button sets its
            // own color.
            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.primary) {
                // When stacked, confirm is placed on top. In a row, dismiss comes first, so
                // confirm ends up at the right edge.
                if (stackActions) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.End,
                    ) {
                        confirmButton()
                        dismissButton()
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        dismissButton()
                        confirmButton()
                    }
                }
            }
        }
    }
}

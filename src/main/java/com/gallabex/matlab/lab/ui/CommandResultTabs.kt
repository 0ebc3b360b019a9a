/*
 * Emits one Tab for each MatlabLabTab entry, in declaration order, marking the entry equal to
 * selectedTab as selected and reporting clicks through onSelectTab.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun CommandResultTabs(
    selectedTab: MatlabLabTab,
    onSelectTab: (MatlabLabTab) -> Unit,
) {
    MatlabLabTab.entries.forEach {
        Tab(
            selected = it == selectedTab,
            onClick = remember(onSelectTab, it) { { onSelectTab(it) } },
            text = { Text(it.title) },
        )
    }
}

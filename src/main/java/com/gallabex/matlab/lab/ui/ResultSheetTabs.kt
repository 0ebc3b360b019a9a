/*
 * Renders a tab for every MatlabLabTab entry and reports taps upward; the caller holds the
 * selection and must pass the chosen tab back as selectedTab.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable

@Composable
fun ResultSheetTabs(
    selectedTab: MatlabLabTab,
    onSelectTab: (MatlabLabTab) -> Unit
) {
    MatlabLabTab.entries.forEach { tab ->
        Tab(
            selected = tab == selectedTab,
            onClick = { onSelectTab(tab) },
            text = { ResultSheetTabTitle(tab)() }
        )
    }
}

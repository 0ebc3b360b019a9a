package com.gallabex.muban.page3

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.PaidFeature
import com.gallabex.matlab.R
import com.gallabex.matlab.UsageQuotaManager
import com.gallabex.matlab.lab.ui.MatlabLabTheme
import com.gallabex.matlab.page3.Tutorial

class DaimaFragment : Fragment() {
    private var showingLesson = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // Ties the composition to the fragment's view lifecycle, not the fragment's own.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { MatlabLabTheme { TutorialRoute() } }
        }
    }

    @Composable
    private fun TutorialRoute() {
        // Each lesson's index is its position in the JSON array, assigned before the blank-title
        // filter, so indices stay stable across filtering.
        val lessons = remember {
            requireContext().assets.open("json/matlab.json")
                .bufferedReader()
                .use { it.readText() }
                .let { Gson().fromJson(it, Array<Tutorial>::class.java).mapIndexed { index, tutorial -> tutorial.toLesson(index) } }
                .filter { it.title.isNotBlank() }
        }
        var selectedIndex by rememberSaveable { mutableStateOf<Int?>(null) }
        var query by rememberSaveable { mutableStateOf("") }
        val listState = rememberLazyListState()
        val usageQuotaManager = remember { UsageQuotaManager(requireContext()) }
        // Starts from the cached quota and is read again after the promotion refresh.
        var premium by remember { mutableStateOf(usageQuotaManager.canUse(PaidFeature.CONTENT_ACCESS)) }

        LaunchedEffect(Unit) {
            usageQuotaManager.refreshChannelPromotion()
            premium = usageQuotaManager.canUse(PaidFeature.CONTENT_ACCESS)
            // Reopen the lesson that was blocked before a successful payment
            val unlockedFeature = findNavController().currentBackStackEntry
                ?.savedStateHandle
                ?.remove<String>("payment_unlocked_feature")
            // remove() consumes both keys, so a finished payment reopens the lesson only once. A
            // payload that is not a number becomes null and is ignored.
            val lessonIndex = findNavController().currentBackStackEntry
                ?.savedStateHandle
                ?.remove<String>("payment_resume_payload")
                ?.toIntOrNull()
            if (
                unlockedFeature == "CONTENT_ACCESS" &&
                lessonIndex != null &&
                lessons.any { it.index == lessonIndex }
            ) {
                selectedIndex = lessonIndex
            }
        }

        LaunchedEffect(selectedIndex) {
            // Kept in a fragment field so onStart can restore the bottom bar without the
            // composition.
            showingLesson = selectedIndex != null
            (activity as? MainActivity)?.let { if (showingLesson) it.hideBottomNavigationView() else it.showBottomNavigationView() }
        }

        if (selectedIndex == null) {
            TutorialCatalog(
                lessons = lessons,
                premium = premium,
                query = query,
                onQueryChange = { query = it },
                listState = listState,
                onLessonClick = { lesson ->
                    // Lessons from index 10 on need premium access
                    if (!premium && lesson.index >= 10) {
                        // The lesson index travels as a string and comes back as
                        // payment_resume_payload.
                        findNavController().navigate(
                            R.id.payFragment,
                            bundleOf(
                                "blocked_feature" to "CONTENT_ACCESS",
                                "resume_payload" to lesson.index.toString()
                            )
                        )
                    } else {
                        selectedIndex = lesson.index
                    }
                },
                onUnlock = {
                    findNavController().navigate(
                        R.id.payFragment,
                        bundleOf("blocked_feature" to "CONTENT_ACCESS")
                    )
                },
                onShare = { findNavController().navigate(R.id.settingFragment) }
            )
        } else {
            // Looks up by JSON index, not list position, because blank-title lessons are filtered
            // out and leave gaps. first throws if no lesson matches; the resume path checks any()
            // before setting selectedIndex.
            val lesson = lessons.first { it.index == selectedIndex }
            LessonDetail(lesson) { selectedIndex = null }
        }
    }

    /**
     * Reapplies the last known bar state on restart, because the effect above runs only when
     * selectedIndex changes.
     */
    override fun onStart() { super.onStart(); (activity as? MainActivity)?.let { if (showingLesson) it.hideBottomNavigationView() else it.showBottomNavigationView() } }
}

/*
 * Hosts the MATLAB lab screen as a Compose UI inside a Fragment, and connects its callbacks to a
 * shared view model, a usage quota, a code database and navigation. Running code first checks the
 * quota. When the quota is used up, the fragment sends the user to the payment screen, and a
 * saved-state flag sent back from there starts the run. A successful run is recorded against the
 * quota by its run id. While the screen is visible, the bottom navigation is hidden and the window
 * resizes for the keyboard.
 */
package com.gallabex.matlab.lab.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.PaidFeature
import com.gallabex.matlab.R
import com.gallabex.matlab.UsageQuotaManager
import com.gallabex.matlab.lab.engine.PlotSpec
import com.gallabex.muban.page1.DatabaseHelper
import kotlinx.coroutines.launch

class MatlabLabFragment : Fragment() {

    /**
     * The view model is scoped to the activity, so editor, run and plot state outlive this
     * fragment's view when it navigates to the plot, payment or settings screens and back.
     */
    private val viewModel: MatlabLabViewModel by activityViewModels {
        MatlabLabViewModel.Factory(requireContext(), requireActivity())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the view's lifecycle, not the fragment's, so the
            // composition goes away when the view is destroyed during navigation.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                MatlabLabTheme(darkTheme = true) {
                    // remember keeps one instance per composition; a recreated view builds a new
                    // one.
                    val quotaManager = remember { UsageQuotaManager(requireContext()) }
                    val databaseHelper = remember { DatabaseHelper(requireContext()) }
                    val runState by viewModel.runUiState.collectAsStateWithLifecycle()

                    // Run the code once the payment screen reports the feature as unlocked.
                    LaunchedEffect(Unit) {
                        // remove consumes the flag, so a later recomposition or return to this
                        // screen does not start another run from the same unlock.
                        val unlockedFeature = findNavController().currentBackStackEntry
                            ?.savedStateHandle
                            ?.remove<String>("payment_unlocked_feature")
                        if (unlockedFeature == "LOCAL_EXECUTION") {
                            viewModel.runCode()
                        }
                    }

                    // Keyed on both status and runId, so each new successful run id marks the
                    // quota; a change to status alone does not mark anything without an id.
                    LaunchedEffect(runState.status, runState.runId) {
                        if (runState.status == RunStatus.Success) {
                            runState.runId?.let { quotaManager.markSucceeded(PaidFeature.LOCAL_EXECUTION, it) }
                        }
                    }

                    MatlabLabRoute(
                        viewModel = viewModel,
                        onBack = { findNavController().popBackStack() },
                        onOpenPlot = {
                            if (viewModel.plotState.value.selectedPlot != null) {
                                findNavController().navigate(R.id.matlabPlotFragment)
                            }
                        },
                        onExportPlot = ::exportPlot,
                        onRun = {
                            if (viewModel.editorState.value.code.isBlank()) {
                                viewModel.runCode()
                            } else if (quotaManager.canUse(PaidFeature.LOCAL_EXECUTION)) {
                                viewModel.runCode()
                            } else {
                                // The blocked feature name passed here is the same string the
                                // unlock check above compares against.
                                findNavController().navigate(
                                    R.id.payFragment,
                                    bundleOf("blocked_feature" to "LOCAL_EXECUTION")
                                )
                            }
                        },
                        onSettings = { findNavController().navigate(R.id.settingFragment) },
                        onSave = {
                            val code = viewModel.editorState.value.code
                            when {
                                code.isBlank() -> Toast.makeText(requireContext(), "请先输入 MATLAB 代码", Toast.LENGTH_SHORT).show()
                                // A negative return from addCode is treated as a failed save.
                                databaseHelper.addCode(code) >= 0 -> Toast.makeText(requireContext(), "已保存到代码库", Toast.LENGTH_SHORT).show()
                                else -> Toast.makeText(requireContext(), "保存失败，请重试", Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // This resize mode is switched back to pan in onStop, so other screens keep their own
        // keyboard behaviour.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        (activity as? MainActivity)?.hideBottomNavigationView()
        activity?.findViewById<View>(R.id.bottomBar)?.visibility = View.GONE
    }

    override fun onStop() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        super.onStop()
    }

    private fun exportPlot(plot: PlotSpec) {
        // Uses the view's lifecycle scope, so the export is cancelled if the view is destroyed
        // before it finishes.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = MatlabPlotExporter.exportPng(requireContext(), plot)
            // A failure with a null message still shows the prefix, followed by an empty string.
            val message = result.fold(
                onSuccess = { "图片已导出：$it" },
                onFailure = { "导出失败：${it.message ?: ""}" }
            )
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
        }
    }
}

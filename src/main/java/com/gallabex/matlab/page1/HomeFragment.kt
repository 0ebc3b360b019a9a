/*
 * Hosts the MATLAB lab screen as a Compose tree inside a fragment and puts script runs behind a
 * usage quota. The view model is scoped to the activity, so editor and plot state are shared
 * across the plot, payment and settings destinations. A run goes from onRun through canUse to
 * runCode, and when the run state reaches Success with a runId, markSucceeded records that run. A
 * "payment_unlocked_feature" value of LOCAL_EXECUTION in the current back-stack entry's saved
 * state starts a run. Saving writes the editor code through DatabaseHelper, and plot export runs
 * on the view lifecycle scope.
 */
package com.gallabex.matlab.page1

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import androidx.savedstate.SavedStateRegistryOwner
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.PaidFeature
import com.gallabex.matlab.R
import com.gallabex.matlab.UsageQuotaManager
import com.gallabex.matlab.lab.engine.PlotSpec
import com.gallabex.matlab.lab.ui.MatlabLabRoute
import com.gallabex.matlab.lab.ui.MatlabLabTheme
import com.gallabex.matlab.lab.ui.MatlabLabViewModel
import com.gallabex.matlab.lab.ui.MatlabPlotExporter
import com.gallabex.matlab.lab.ui.RunStatus
import com.gallabex.muban.page1.DatabaseHelper
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    /**
     * activityViewModels returns the instance owned by the host activity, so other fragments of
     * that activity get the same one. The factory cast assumes that activity is a
     * SavedStateRegistryOwner.
     */
    private val viewModel: MatlabLabViewModel by activityViewModels {
        MatlabLabViewModel.Factory(requireContext(), requireActivity() as SavedStateRegistryOwner)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // Ties disposal to the fragment's view lifecycle rather than the fragment, so the
            // composition is rebuilt whenever the view is recreated.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                MatlabLabTheme(true) {
                    // remember keeps one manager per composition, and a recreated view makes a new
                    // one.
                    val usageQuotaManager = remember { UsageQuotaManager(requireContext()) }
                    val databaseHelper = remember { DatabaseHelper(requireContext()) }
                    val runUiState by viewModel.runUiState.collectAsStateWithLifecycle()
                    
                    LaunchedEffect(Unit) {
                        // 检查从支付界面带回的解锁结果
                        val savedStateHandle = findNavController().currentBackStackEntry?.savedStateHandle
                        // remove reads and clears the key in one step. If the view is recreated
                        // and this effect runs again, the unlock does not start a second run.
                        val unlockedName = savedStateHandle?.remove<String>("payment_unlocked_feature")
                        if (unlockedName == "LOCAL_EXECUTION") {
                            viewModel.runCode()
                        }
                    }
                    
                    // 监听脚本执行最终的成功状态，并执行“扣费确认”
                    LaunchedEffect(runUiState.status, runUiState.runId) {
                        // Keyed on both status and runId, so a new runId that reaches Success is
                        // reported once per composition.
                        if (runUiState.status == RunStatus.Success && runUiState.runId != null) {
                            // checkNotNull is needed because runId is read through a state
                            // property with no smart cast. The check above already makes it
                            // non-null here.
                            usageQuotaManager.markSucceeded(PaidFeature.LOCAL_EXECUTION, checkNotNull(runUiState.runId))
                        }
                    }

                    MatlabLabRoute(
                        viewModel = viewModel,
                        {},
                        showExamples = false,
                        onOpenPlot = {
                            val state = viewModel.plotState.value
                            if (state.selectedPlot != null) {
                                // Nothing happens when no plot is selected.
                                findNavController().navigate(R.id.matlabPlotFragment)
                            }
                        },
                        onExportPlot = ::exportPlot,
                        onRun = {
                            // 空代码直接交给 ViewModel 处理，不消耗额度
                            if (viewModel.editorState.value.code.isBlank()) {
                                // Blank code skips the quota check, so the view model handles it
                                // without using quota.
                                viewModel.runCode()
                            } else if (usageQuotaManager.canUse(PaidFeature.LOCAL_EXECUTION)) {
                                viewModel.runCode()
                            } else {
                                // The blocked feature is passed as a string argument under
                                // "blocked_feature".
                                findNavController().navigate(R.id.payFragment, bundleOf("blocked_feature" to "LOCAL_EXECUTION"))
                            }
                        },
                        onSettings = { findNavController().navigate(R.id.settingFragment) },
                        onSave = {
                            val code = viewModel.editorState.value.code
                            if (code.isBlank()) {
                                Toast.makeText(requireContext(), "请先输入 MATLAB 代码", Toast.LENGTH_SHORT).show()
                            } else {
                                val id = databaseHelper.addCode(code)
                                // A negative id counts as a failed insert, and any id of zero or
                                // above counts as saved.
                                if (id >= 0L) {
                                    Toast.makeText(requireContext(), "已保存到代码库", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(requireContext(), "保存失败，请重试", Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                    )
                }
            }
        }

    override fun onStart() {
        super.onStart()
        (activity as? MainActivity)?.showBottomNavigationView()
    }

    private fun exportPlot(plot: PlotSpec) {
        // Launching on the view lifecycle scope cancels the export if the view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = MatlabPlotExporter.exportPng(requireContext(), plot)
            // fold turns the Result into one toast text: the exported value on success, or the
            // exception message, empty if null, on failure.
            val message = result.fold(
                onSuccess = { "图片已导出：$it" },
                onFailure = { "导出失败：${it.message.orEmpty()}" },
            )
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
        }
    }
}

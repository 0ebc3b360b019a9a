/*
 * Shows a full-screen Compose plot bound to the activity-scoped lab view model, so it sees state
 * set by other screens. Back pops the navigation stack. Export writes the plot as a PNG in a
 * coroutine and toasts the resulting URI or error. Starting the fragment hides the host's bottom
 * navigation.
 */
package com.gallabex.matlab.lab.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.R
import com.gallabex.matlab.lab.engine.PlotSpec
import kotlinx.coroutines.launch

class MatlabPlotFragment : Fragment() {
    /**
     * Activity-scoped, so other fragments of the same activity share this instance. The factory
     * runs only when no instance exists yet.
     */
    private val viewModel: MatlabLabViewModel by activityViewModels {
        MatlabLabViewModel.Factory(
            context = requireContext(),
            owner = requireActivity()
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Disposes the composition along with the fragment's view, not with the fragment
            // itself.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                MatlabLabTheme(darkTheme = true) {
                    MatlabPlotFullScreen(
                        viewModel = viewModel,
                        onBack = { findNavController().popBackStack() },
                        onExport = ::exportPlot
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        (activity as? MainActivity)?.hideBottomNavigationView()
        // Also hides the bottomBar view directly. The safe calls skip this when the activity or
        // view is absent.
        activity?.findViewById<View?>(R.id.bottomBar)?.visibility = View.GONE
    }

    private fun exportPlot(plot: PlotSpec) {
        // Scoped to the view lifecycle, so destroying the view cancels the export before the toast
        // runs.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = MatlabPlotExporter.exportPng(requireContext(), plot)
            val message = result.fold(
                onSuccess = { uri -> "图片已导出：$uri" },
                onFailure = { throwable -> "导出失败：${throwable.message.orEmpty()}" }
            )
            android.widget.Toast.makeText(requireContext(), message, android.widget.Toast.LENGTH_LONG).show()
        }
    }
}

/*
 * Screen for typing new code and saving it as a row in a local database table. When ads are
 * allowed and the permanent unlock is not owned, onCreateView adds a banner to a container that
 * otherwise stays hidden. onViewCreated then sets up the editor and wires the save button to
 * saveCodeToDatabase. onDestroyView destroys the banner before the binding is cleared. The
 * fragment is its own banner listener, and most of its ad callbacks do nothing.
 */
package com.gallabex.matlab.page2

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.blacksquircle.ui.editorkit.model.UndoStack
import com.blacksquircle.ui.editorkit.plugin.autoindent.autoIndentation
import com.blacksquircle.ui.editorkit.plugin.base.PluginSupplier
import com.blacksquircle.ui.editorkit.plugin.delimiters.highlightDelimiters
import com.blacksquircle.ui.editorkit.plugin.linenumbers.lineNumbers
import com.blacksquircle.ui.editorkit.plugin.pinchzoom.pinchZoom
import com.blacksquircle.ui.editorkit.utils.EditorTheme
import com.blacksquircle.ui.editorkit.widget.TextProcessor
import com.blacksquircle.ui.language.python.PythonLanguage
import com.gallabex.matlab.AdPolicy
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.R
import com.gallabex.matlab.UsageQuotaManager
import com.gallabex.matlab.databinding.FragmentAddBinding
import com.gallabex.muban.page1.DatabaseHelper
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError

class AddFragment : Fragment(), UnifiedBannerADListener {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentAddBinding? = null
    /**
     * Stays null when no banner was created; it is destroyed and cleared in onDestroyView.
     */
    private var bannerView: UnifiedBannerView? = null

    /**
     * Re-read each time the view is created; true suppresses the banner.
     */
    var payed: Boolean = false

    /**
     * Throws if it is read outside the window between view creation and view destruction.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAddBinding.inflate(inflater, container, false)
        val view = binding.root

        // Read before the ad check so that unlocked users never get a banner.
        payed = UsageQuotaManager(requireContext()).permanentUnlocked
        val bannerContainer = view.findViewById<FrameLayout>(R.id.adContainer3)
        // The container starts empty and hidden and becomes visible only when a banner is attached
        // below.
        bannerContainer.removeAllViews()
        bannerContainer.visibility = View.GONE

        if (AdPolicy.allowed && !payed) {
            // The host activity is passed in, and this fragment receives the banner callbacks.
            bannerView = UnifiedBannerView(
                activity,                    // 容器 Activity
                "YOUR_BANNER_POS_ID",   // 广告位 ID
                this
            )

            bannerContainer.addView(bannerView)
            bannerContainer.visibility = View.VISIBLE
            // The banner is loaded only after it has been attached to the visible container.
            bannerView?.loadAD()
        }

        return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val editorView: TextProcessor = view.findViewById(R.id.editor)
        val saveButton: Button = view.findViewById(R.id.saveButton)

        // Set color scheme for the code editor
        editorView.apply {
            colorScheme = EditorTheme.OBSIDIAN
        }

        // Set language, initial content and plugins for the code editor
        editorView.apply {
            language = PythonLanguage()

            // The starter line becomes part of the editor text and is saved as well if the user
            // leaves it.
            setTextContent("% 在此输入新的代码...\n")

            undoStack = UndoStack()
            redoStack = UndoStack()

            textSize = 16f

            // Pinch zoom is bounded to 10–20, and the initial size of 16 lies inside that range.
            plugins(PluginSupplier.create {
                pinchZoom {
                    minTextSize = 10f
                    maxTextSize = 20f
                }
                lineNumbers {
                    lineNumbers = true
                    highlightCurrentLine = true
                }
                highlightDelimiters()
                autoIndentation {
                    autoIndentLines = true
                    autoCloseBrackets = true
                    autoCloseQuotes = true
                }
            })
        }
        // Set click listener for the save button
        saveButton.setOnClickListener {
            // The whole editor text is saved as one value.
            val code = editorView.text.toString()
            if (saveCodeToDatabase(code,requireContext())) {
                Toast.makeText(requireContext(), "成功储存到代码库!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(requireContext(), "储存失败.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The banner is destroyed before super and before the binding is released, while its container
     * still exists.
     */
    override fun onDestroyView() {
        bannerView?.destroy()
        bannerView = null
        super.onDestroyView()
        // Released after super so the binding does not hold on to the destroyed view.
        _binding = null
    }

    override fun onStart() {
        // Hides the bottom navigation each time the fragment starts; the cast throws if the host
        // is not MainActivity.
        super.onStart()
        (activity as MainActivity).hideBottomNavigationView()

    }
    /**
     * Opens a new helper and a writable database on every call, inserts one row into table "code"
     * with column code_content, then closes the database. insert returns the new row id (for
     * example 7, which gives true) or -1 on failure, which gives false.
     */
    fun saveCodeToDatabase(code: String, context: Context): Boolean {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("code_content", code)
        }
        val newRowId = db.insert("code", null, values)
        db.close()
        return newRowId != -1L
    }
    /**
     * The empty callbacks leave the container as onCreateView set it.
     */
    override fun onADReceive() {}
    override fun onADExposure() {}
    override fun onADClosed() {}
    override fun onADClicked() {}
    /**
     * Logs under the tag "ContentValues".
     */
    override fun onADLeftApplication() { Log.i("ContentValues","onADLeftApplication") }
    /**
     * Not overrides; these only log and are called only if something calls them by name.
     */
    fun onADOpenOverlay() { Log.i("ContentValues","onADOpenOverlay") }
    fun onADCloseOverlay() { Log.i("ContentValues","onADCloseOverlay") }
    override fun onNoAD(adError: AdError) {}
}

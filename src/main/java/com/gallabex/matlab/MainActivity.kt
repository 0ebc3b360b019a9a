/*
 * Hosts the main tabbed screen, but only while privacy consent is current: onCreate and onResume
 * check it first and otherwise hand off to FirstActivity and finish. With consent, it registers
 * fragment callbacks that add fades and, when ads are not allowed, strip bottom margins kept for
 * ad slots. It then inflates the layout, links the bottom bar to the NavController, and on each
 * destination change sets the bar's visibility, isShowing, and the light or dark colours of the
 * bar and the system bars. The public show and hide methods keep isShowing in step with the bar.
 */
package com.gallabex.matlab

import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.transition.Fade
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.gallabex.matlab.databinding.ActivityMainBinding
import com.qq.e.comm.managers.GDTAdSdk
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var navController: NavController
    /**
     * Built on first use in onResume, after the consent check, so an activity that redirects away
     * never creates it.
     */
    private val accessManager by lazy { UsageQuotaManager(this) }

    private lateinit var mainFragment: View
    /**
     * True while the bottom bar is meant to be visible. It is updated by the destination listener
     * and by the show and hide methods.
     */
    var isShowing = true
    companion object {
        /**
         * A fontScale at or above this value, for example 1.6 or 2.0 but not 1.3, makes onCreate
         * set the bottom bar to 80dp tall.
         */
        private const val LARGE_FONT_NAV_THRESHOLD = 1.6f
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before any layout or SDK setup. The return skips the rest of onCreate, so
        // binding and navController stay uninitialised on this path.
        if (!PrivacyConsentStore.hasCurrentConsent(this)) {
            redirectToConsentGate()
            return
        }
        // Passing true makes these callbacks fire for child fragments as well, so fragments nested
        // inside the NavHostFragment are covered.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(
                fm: FragmentManager,
                f: Fragment,
                v: View,
                savedInstanceState: Bundle?
            ) {
                // When ads are allowed, the reserved margins are kept.
                if (AdPolicy.allowed) return
                // 无广告时去掉内容为广告位预留的底部边距
                listOf(
                    R.id.adContainer3 to R.id.saveButton,
                    R.id.adContainer34 to R.id.copyCodeButton,
                    R.id.adContainer33 to R.id.recycler_view,
                    R.id.adContainer31 to R.id.recyclerView3
                ).forEach { (adId, contentId) ->
                    if (v.findViewById<View>(adId) != null) {
                        // A content view is changed only if this fragment's view also holds the
                        // paired ad container, so a view with the same id elsewhere keeps its
                        // margin.
                        v.findViewById<View>(contentId)?.let { content ->
                            (content.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                                params.bottomMargin = 0
                                // Reassigning layoutParams makes the view request a new layout
                                // that uses the changed margin.
                                content.layoutParams = params
                            }
                        }
                    }
                }
            }

            override fun onFragmentCreated(
                fm: FragmentManager,
                f: Fragment,
                savedInstanceState: Bundle?
            ) {
                // The host itself is skipped, so only destination fragments get the fades.
                if (f is NavHostFragment) return
                // Enter and reenter take 180 ms, and return uses a shorter 140 ms.
                f.enterTransition = Fade().apply { duration = 180L }
                f.returnTransition = Fade().apply { duration = 140L }
                f.reenterTransition = Fade().apply { duration = 180L }
            }
        }, true)
        // 隐藏ActionBar
        supportActionBar?.hide()
        // Gives the system bars light-destination styling before any content exists. The
        // destination listener repaints them once the first destination is known.
        applySystemBarAppearance(isDarkDestination = false)
        // 初始化ViewBinding
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Posting defers ad SDK setup to the view's message queue, so it runs after onCreate
        // returns, and only when AdPolicy allows ads.
        binding.root.post {
            if (AdPolicy.allowed) {
                GDTAdSdk.init(applicationContext , "YOUR_GDT_APP_ID")
            }
        }

        // 初始化导航控制器
        navController = findNavController(R.id.main_fragment)
        mainFragment = findViewById(R.id.main_fragment)

        binding.bottomBar.labelVisibilityMode =
            BottomNavigationView.LABEL_VISIBILITY_LABELED

        // 大字体时加高底部导航栏
        if (resources.configuration.fontScale >= LARGE_FONT_NAV_THRESHOLD) {
            // The 80 is in dp, and multiplying by density converts it to pixels, for example 80 ×
            // 2.75 = 220 px.
            binding.bottomBar.layoutParams = binding.bottomBar.layoutParams.apply {
                height = (80 * resources.displayMetrics.density).toInt()
            }
        }

        // 绑定BottomNavigationView和导航
        binding.bottomBar.setupWithNavController(navController)

        // 重选当前Tab时不执行任何操作
        binding.bottomBar.setOnNavigationItemReselectedListener { }

        // 监听导航目标变化（调整UI样式）
        navController.addOnDestinationChangedListener { _, destination, _ ->
            val shouldShow =(destination.id == R.id.navigation_home ||
                    destination.id == R.id.navigation_dashboard ||
                    destination.id == R.id.daimaFragment ||
                    destination.id == R.id.gongjuFragment ||
                    destination.id == R.id.xuexiFragment )
            // Destinations other than the five tab screens hide the bar with GONE, so it takes no
            // space in the layout.
            binding.bottomBar.visibility = if (shouldShow) View.VISIBLE else View.GONE
            // Resetting translationY clears any offset applied elsewhere, so a shown bar is not
            // left partly off-screen.
            binding.bottomBar.translationY = 0f
            isShowing = shouldShow

            // Colours are reapplied on every destination change, even when the bar is hidden, so
            // the system bars still match the screen.
            applyDestinationChrome(destination.id)
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked again on each resume, so a change to the stored consent is caught before the
        // promotion refresh starts.
        if (!PrivacyConsentStore.hasCurrentConsent(this)) {
            redirectToConsentGate()
            return
        }
        // lifecycleScope cancels this refresh if the activity is destroyed.
        lifecycleScope.launch {
            accessManager.refreshChannelPromotion()
        }
    }

    private fun redirectToConsentGate() {
        // Avoids starting FirstActivity again when this activity is already finishing.
        if (isFinishing) return
        // CLEAR_TOP with SINGLE_TOP reuses an existing FirstActivity in the task and removes the
        // activities above it, instead of stacking a new copy.
        startActivity(Intent(this, FirstActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        })
        finish()
    }

    private fun applyDestinationChrome(destinationId: Int) {
        // Home and the two MATLAB screens get the dark styling. Every other destination, including
        // the dashboard tab, gets the light styling.
        val isDarkDestination = destinationId == R.id.navigation_home ||
            destinationId == R.id.matlabLabFragment ||
            destinationId == R.id.matlabPlotFragment

        val selectedColor = if (isDarkDestination) {
            // Dark destinations use fixed RGB values instead of colour resources, so night-mode
            // resource variants do not change them.
            Color.rgb(63, 139, 255)
        } else {
            getColor(R.color.app_primary)
        }
        val unselectedColor = if (isDarkDestination) {
            Color.rgb(174, 185, 200)
        } else {
            getColor(R.color.app_text_muted)
        }
        // Order matters: ColorStateList uses the first matching state set, and the empty set
        // matches everything. If it came first, checked items would show the unselected colour.
        val tintStates = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        )
        val tintColors = intArrayOf(selectedColor, unselectedColor)

        binding.bottomBar.setBackgroundColor(
            if (isDarkDestination) getColor(R.color.app_dark_background) else getColor(R.color.app_surface)
        )
        binding.bottomBar.itemIconTintList = ColorStateList(tintStates, tintColors)
        binding.bottomBar.itemTextColor = ColorStateList(tintStates, tintColors)
        applySystemBarAppearance(isDarkDestination)
    }

    private fun applySystemBarAppearance(isDarkDestination: Boolean) {
        // The mask keeps only the night bits of uiMode, which reflect the system night setting and
        // not the destination.
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val isSystemDarkMode = nightMode == Configuration.UI_MODE_NIGHT_YES
        // Light icons are needed on any dark background: a dark destination, or a light
        // destination while the system is in night mode.
        val useLightSystemIcons = isDarkDestination || isSystemDarkMode

        window.statusBarColor = getColor(
            if (isDarkDestination) R.color.app_dark_background else R.color.app_background
        )
        // Before API 26 the navigation bar icons cannot be made dark, so a light-destination bar
        // there gets app_text instead of app_surface.
        window.navigationBarColor = when {
            isDarkDestination -> getColor(R.color.app_dark_background)
            isSystemDarkMode -> getColor(R.color.app_surface)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> getColor(R.color.app_surface)
            else -> getColor(R.color.app_text)
        }

        // Starting from the current flags keeps unrelated bits. Only the light-bar bits are set or
        // cleared.
        var uiFlags = window.decorView.systemUiVisibility
        uiFlags = if (useLightSystemIcons) {
            uiFlags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        } else {
            uiFlags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // The light navigation bar flag exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            uiFlags = if (useLightSystemIcons) {
                uiFlags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            } else {
                uiFlags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }
        window.decorView.systemUiVisibility = uiFlags
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Turning off contrast enforcement stops the system scrim, so the chosen navigation
            // bar colour shows as set.
            window.isNavigationBarContrastEnforced = false
            window.navigationBarDividerColor = getColor(
                if (isDarkDestination) R.color.app_dark_background else R.color.app_divider
            )
        }
    }

    /**
     * 隐藏底部导航栏
     */
    fun hideBottomNavigationView() {
        // Unlike showBottomNavigationView, this leaves translationY as it is. The next show call
        // or destination change resets it.
        binding.bottomBar.visibility = View.GONE
        isShowing = false
    }

    /**
     * 显示底部导航栏
     */
    fun showBottomNavigationView() {
        binding.bottomBar.visibility = View.VISIBLE
        binding.bottomBar.translationY = 0f
        isShowing = true
    }
}

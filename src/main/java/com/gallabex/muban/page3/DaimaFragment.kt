/*
 * Shows a searchable list of MATLAB lessons read from a bundled JSON asset and opens one lesson at
 * a time as styled HTML in a WebView, all drawn with Compose inside a Fragment. TutorialRoute owns
 * the state: it loads the lessons once, keeps the selected index and the search text across
 * recreation, and shows TutorialCatalog when nothing is selected and LessonDetail otherwise.
 * Lessons from FREE_LESSONS on are gated through UsageQuotaManager. Opening a locked lesson
 * navigates to the pay screen with that lesson's index, and on return the route reads the result
 * from the back stack entry's saved state and reopens the lesson. The selection also decides
 * whether the host MainActivity shows its bottom navigation bar.
 */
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
import android.text.Html
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.gallabex.matlab.lab.ui.AppLayout

/**
 * Hosts the Compose tutorial screens and keeps the activity's bottom navigation in step with
 * whether a lesson is open.
 */
class DaimaFragment : Fragment() {
    /**
     * Last known "lesson open" state. TutorialRoute writes it on every selection change and
     * onStart reads it; it lives on the Fragment so onStart can reach it outside Compose.
     */
    private var showingLesson = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition, and so of the remembered WebView, to the
            // fragment's view lifecycle rather than to window attachment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { MatlabLabTheme { TutorialRoute() } }
        }
    }

    /**
     * Holds the screen state and chooses between the catalog and the open lesson.
     */
    @Composable
    private fun TutorialRoute() {
        // Parsed once per composition. Each Tutorial takes its JSON array position as its index
        // before blank-titled entries are dropped, so indexes keep matching array positions and
        // may have gaps: if entry 3 has a blank title, the list holds 0, 1, 2, 4 and so on.
        // Titles, summaries, the free limit and the pay resume payload all rely on these
        // positions. A missing or malformed asset throws here.
        val lessons = remember {
            requireContext().assets.open("json/matlab.json")
                .bufferedReader()
                .use { it.readText() }
                .let { Gson().fromJson(it, Array<Tutorial>::class.java).mapIndexed { index, tutorial -> tutorial.toLesson(index) } }
                .filter { it.title.isNotBlank() }
        }
        // Null means the catalog is showing. It is saveable, so a rotation or a restored process
        // reopens the same lesson.
        var selectedIndex by rememberSaveable { mutableStateOf<Int?>(null) }
        var query by rememberSaveable { mutableStateOf("") }
        val listState = rememberLazyListState()
        // premium is read synchronously for the first frame and read again in the effect below. It
        // uses plain remember, so it is recomputed whenever the composition is recreated, such as
        // after returning from the pay screen.
        val usageQuotaManager = remember { UsageQuotaManager(requireContext()) }
        var premium by remember { mutableStateOf(usageQuotaManager.canUse(PaidFeature.CONTENT_ACCESS)) }

        LaunchedEffect(Unit) {
            // Runs before the premium check so that the check sees the refreshed promotion state.
            usageQuotaManager.refreshChannelPromotion()
            premium = usageQuotaManager.canUse(PaidFeature.CONTENT_ACCESS)
            // Reopen the lesson that was blocked before a successful payment
            val unlockedFeature = findNavController().currentBackStackEntry
                ?.savedStateHandle
                ?.remove<String>("payment_unlocked_feature")
            // Both keys are removed rather than only read, so each payment result is consumed once
            // and a later return to this screen does not reopen the lesson. The payload is the
            // lesson index sent as text, and a non-numeric value becomes null.
            val lessonIndex = findNavController().currentBackStackEntry
                ?.savedStateHandle
                ?.remove<String>("payment_resume_payload")
                ?.toIntOrNull()
            // Reopens the lesson only if the pay screen reported the content feature and the index
            // is still in the list. That check also keeps the later first lookup from failing.
            if (
                unlockedFeature == "CONTENT_ACCESS" &&
                lessonIndex != null &&
                lessons.any { it.index == lessonIndex }
            ) {
                selectedIndex = lessonIndex
            }
        }

        // Also runs on the first composition, so the bar is hidden whenever a lesson is open and
        // shown in the catalog.
        LaunchedEffect(selectedIndex) {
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
                onOpen = { lesson ->
                    // Lessons from index 10 on need premium access
                    if (!premium && lesson.index >= 10) {
                        // The literal 10 above and FREE_LESSONS in TutorialCatalog both set the
                        // free limit, and they must stay equal so the lock icon matches this gate.
                        // The lesson index travels as text so TutorialRoute can reopen it after
                        // payment.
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
                onUpgrade = {
                    findNavController().navigate(
                        R.id.payFragment,
                        bundleOf("blocked_feature" to "CONTENT_ACCESS")
                    )
                },
                onSettings = { findNavController().navigate(R.id.settingFragment) }
            )
        } else {
            // selectedIndex is only set to an index taken from lessons or checked against them, so
            // first always finds a match.
            val lesson = lessons.first { it.index == selectedIndex }
            // Clearing the selection returns to the catalog, and the selection effect then shows
            // the bottom bar again.
            LessonDetail(lesson) { selectedIndex = null }
        }
    }

    /**
     * Reapplies the bar state when the fragment becomes visible again, so coming back with a
     * lesson still open keeps the bar hidden. It reads the field because it runs outside
     * composition.
     */
    override fun onStart() { super.onStart(); (activity as? MainActivity)?.let { if (showingLesson) it.hideBottomNavigationView() else it.showBottomNavigationView() } }
}


/**
 * Count of lessons, by index from 0, that open without premium, so index 9 is the last free one.
 */
private const val FREE_LESSONS = 10
/**
 * Display titles by JSON array position. An entry past the end of this list gets a title derived
 * from the tutorial itself in toLesson.
 */
private val LESSON_TITLES = listOf("认识 MATLAB","开发环境设置","基础语法","变量与赋值","常用命令",".m 脚本文件","数据类型","运算符","条件判断","循环入门","向量基础","矩阵基础","数组","冒号与索引","数字与精度","字符串","函数","数据导入","数据导出","二维绘图","更多图形","代数与方程求解","微积分与极限","微分和导数","积分计算","多项式","积分变换","GNU Octave","矩阵的逆","矩阵的行列式","矩阵相乘","矩阵连接","矩阵转置","矩阵的标量运算","矩阵除法","矩阵加减法","等距向量","向量点积","向量的大小","向量连接","向量转置","向量与标量相乘","向量加减法","continue 语句","break 语句","嵌套循环","for 循环","while 循环","嵌套 switch 语句","switch 语句","嵌套 if 语句","if / elseif 多条件判断","if / else 条件分支","if 条件判断","集合运算","位运算","逻辑运算","关系运算","算术运算")
/**
 * Card summaries by the same positions. Entries without one get a summary cut from the lesson
 * HTML.
 */
private val LESSON_SUMMARIES = listOf("认识数值计算、编程与数据可视化","熟悉安装流程、工作区与开发工具","从命令窗口开始编写第一段代码","创建变量，理解赋值与数据保存","查找帮助，管理工作区与命令窗口","把常用命令整理成可重复运行的脚本","认识数值、字符、单元与结构体","理解算术、关系与逻辑运算","根据条件选择不同的执行路径","使用循环处理重复任务","创建、索引和运算一维数据","从矩阵创建开始理解行列运算","组织数组数据，访问并修改元素","用冒号生成序列和选择数据范围","理解数值表示、精度与常用函数","创建、连接和处理字符串","定义函数，组织输入与输出","从文件读取数据并进行处理","将计算结果保存为数据文件","用 plot 绘图并添加标题与坐标标签","绘制条形图、等高线与三维图形","用符号表达式求解和化简方程","计算函数极限，理解微积分工具","计算导数并分析函数变化","求解定积分与不定积分","表示多项式、求值并计算根","认识拉普拉斯、傅里叶与快速傅里叶变换","了解 Octave 的使用与语法兼容性","计算逆矩阵并理解求逆条件","计算方阵的行列式","理解矩阵乘法的维度与运算规则","沿行或列拼接矩阵","交换矩阵的行与列","对矩阵中的元素进行标量运算","区分左除、右除和逐元素除法","计算相同维度矩阵的和与差","用冒号或 linspace 创建等距向量","计算两个向量的点积","计算向量的长度与范数","把多个向量连接成新的数据","转换行向量与列向量","计算向量与标量的乘积","对相同长度的向量逐项加减","跳过当前迭代，继续下一次循环","提前结束当前循环","在循环内部处理另一层重复任务","按指定序列进行有限次循环","条件成立时重复执行代码","在分支内部继续判断不同情况","根据取值选择对应分支","组织多层条件判断","按多个条件依次选择执行路径","在两种执行路径之间作出选择","条件成立时执行指定代码","求并集、交集并判断集合成员","按二进制位处理数值","组合逻辑条件和布尔表达式","比较数值并获取逻辑结果","练习加减乘除与幂运算")

/**
 * Lays out the search field and the lesson cards in a lazy list, centered and capped at the app's
 * maximum content width.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TutorialCatalog(
    lessons: List<LessonUi>,
    premium: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    listState: LazyListState,
    onOpen: (LessonUi) -> Unit,
    onUpgrade: () -> Unit,
    onSettings: () -> Unit
) {
    val manager = LocalFocusManager.current
    // Filtering is live. The query is trimmed and matched case-insensitively against each title
    // and summary, so " plot " becomes "plot" and finds the lesson whose summary mentions plot. A
    // query made only of spaces counts as blank and shows every lesson.
    val filtered = remember(query, lessons) { if (query.isBlank()) lessons else { val q = query.trim(); lessons.filter { it.title.contains(q, true) || it.summary.contains(q, true) } } }
    val background = MaterialTheme.colorScheme.background
    Scaffold(topBar = { TopAppBar(title = { Text("开发首页") }, actions = { IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "打开通用设置") } }, colors = TopAppBarDefaults.smallTopAppBarColors(containerColor = MaterialTheme.colorScheme.background, scrolledContainerColor = MaterialTheme.colorScheme.background)) }, containerColor = background) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) { LazyColumn(Modifier.widthIn(max = AppLayout.maxContentWidth).fillMaxSize(), state = listState, contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                // The Search key only dismisses the keyboard, because the list already follows the
                // text.
                OutlinedTextField(value = query, onValueChange = onQueryChange, modifier = Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("搜索课程") }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { manager.clearFocus() }))
            }
            // Keys on the lesson index, which is unique, so item state follows each lesson while
            // the filter changes which items are present.
            items(filtered, key = { it.index }) { lesson ->
                // 前 FREE_LESSONS 课免费，其余课程需要高级版
                val unlocked = premium || lesson.index < FREE_LESSONS
                // Locked cards stay clickable; onOpen sends them to the pay screen with the lesson.
                LessonCard(lesson, unlocked) { onOpen(lesson) }
            }
        } }
    }
}

/**
 * Draws one tappable lesson card with its 1-based number, title, summary, and a chevron or lock
 * icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LessonCard(lesson: LessonUi, unlocked: Boolean, onClick: () -> Unit) {
    // The accessibility description gives the 1-based number, title, summary and whether the tap
    // opens the lesson or leads to unlocking, so screen readers get the lock state that the icon
    // shows. Index 0 is announced as lesson 1.
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth().semantics { contentDescription = "第 ${lesson.index + 1} 课，${lesson.title}。${lesson.summary}。" + (if (unlocked) "点击阅读" else "进阶课程，点击查看解锁方式") }, shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(Modifier.size(40.dp), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("${lesson.index + 1}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge) } }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) { Text(text = lesson.title, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.titleSmall); Text(text = lesson.summary, modifier = Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodyMedium) }
            // The icon has no description of its own because the card's description already states
            // the lock state.
            Icon(if (unlocked) Icons.Default.ChevronRight else Icons.Default.Lock, null, Modifier.size(20.dp), MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Shows one lesson's HTML full-screen in a WebView under a top bar with a back button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LessonDetail(lesson: LessonUi, onBack: () -> Unit) {
    // Intercepts system Back while a lesson is open, so it returns to the catalog instead of
    // popping the fragment.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val dark = isSystemInDarkTheme()
    // Rebuilt when the lesson or the system dark setting changes, so switching dark mode restyles
    // the open page.
    val html = remember(lesson, dark) { styledLessonHtml(lesson.title, lesson.html, dark) }
    // One WebView per lesson index. textZoom follows the system font scale clamped to 100–200
    // percent, so a scale of 1.3 gives 130 and 0.85 gives 85, which is raised to 100. Setting a
    // WebViewClient keeps link navigation inside this WebView.
    val view = remember(lesson.index) { WebView(context).apply { settings.javaScriptEnabled = false; settings.defaultFontSize = 16; settings.textZoom = (context.resources.configuration.fontScale * 100).toInt().coerceIn(100, 200); settings.allowFileAccess = false; settings.allowContentAccess = false; webViewClient = WebViewClient() } }
    // Loads the page as inline data with no base URL. It runs again whenever the HTML changes, for
    // example after a dark mode switch, and reuses the same WebView.
    LaunchedEffect(view, html) { view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) }
    // When the lesson index changes or the detail leaves composition, the old WebView is blanked
    // and destroyed. runCatching keeps an exception during teardown from propagating.
    DisposableEffect(view) { onDispose { runCatching { view.stopLoading(); view.loadUrl("about:blank"); view.removeAllViews(); view.destroy() } } }
    val background = MaterialTheme.colorScheme.background
    // The top bar shows the 1-based lesson number above the title, which is cut to one line.
    Scaffold(topBar = { TopAppBar(title = { Column { Text("\u7b2c ${lesson.index + 1} \u8bfe", fontWeight = FontWeight.SemiBold); Text(text = lesson.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) } }, navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "返回") } }, colors = TopAppBarDefaults.smallTopAppBarColors(containerColor = MaterialTheme.colorScheme.background, scrolledContainerColor = MaterialTheme.colorScheme.background)) }, containerColor = background) { padding ->
        AndroidView(factory = { view }, modifier = Modifier.fillMaxSize().padding(padding))
    }
}

/**
 * Builds a LessonUi from a parsed tutorial and its array position. The title comes from
 * LESSON_TITLES, or past its end from 文本 with a leading "matlab" in any case and the following
 * spaces removed, so "MATLAB   Structures" becomes "Structures". The summary comes from
 * LESSON_SUMMARIES, or from 字段 turned from HTML into plain text, with whitespace runs collapsed to
 * one space and the result cut to 60 characters. 字段 itself is kept as the lesson HTML.
 */
private fun Tutorial.toLesson(index: Int) = LessonUi(index, LESSON_TITLES.getOrNull(index) ?: 文本.replace(Regex("(?i)^matlab\\s*"), "").trim(), LESSON_SUMMARIES.getOrNull(index) ?: Html.fromHtml(字段, Html.FROM_HTML_MODE_LEGACY).toString().replace(Regex("\\s+"), " ").trim().take(60), 字段)

/**
 * Wraps a lesson body in a full HTML document with a light or dark palette. The title is
 * HTML-escaped, but the body is inserted as is so its own markup renders.
 */
private fun styledLessonHtml(title: String, body: String, dark: Boolean): String {
    // Sets the palette for the page, text, headings, soft backgrounds, accents, borders and muted
    // text. Code blocks in pre use fixed dark colors in both themes.
    val page = if (dark) "#10131A" else "#F6F7FB"; val text = if (dark) "#DDE4EF" else "#273047"; val heading = if (dark) "#F3F5FA" else "#182033"; val soft = if (dark) "#24386B" else "#E9EFFF"; val accent = if (dark) "#B8CAFF" else "#245BEB"; val line = if (dark) "#424A59" else "#DDE2EC"; val muted = if (dark) "#CBD2DE" else "#4A5875"
    // In body, the later margin: 0 auto centers the content with a 680px cap. Tables become
    // horizontally scrollable blocks, images and iframes shrink to the page width, and inputs and
    // elements with the toolbar class are hidden. trimIndent removes the shared leading
    // indentation.
    return """
    <!doctype html>
    <html>
    <head>
      <title>${Html.escapeHtml(title)}</title>
      <meta name="viewport" content="width=device-width,initial-scale=1">
      <style>
        :root { color-scheme: ${if (dark) "dark" else "light"}; }
        body {
          margin: 0; padding: 20px 20px 36px; max-width: 680px; margin: 0 auto; color: $text;
          background: $page; font-family: -apple-system, BlinkMacSystemFont, sans-serif;
          font-size: 16px; line-height: 1.72;
        }
        h1 { margin: 0 0 8px; color: $heading; font-size: 22px; line-height: 28px; font-weight: 600; }
        h2 { margin: 28px 0 10px; color: $heading; font-size: 18px; line-height: 26px; font-weight: 600; }
        h3 { color: $heading; font-size: 17px; }
        p { margin: 10px 0; }
        ul, ol { padding-left: 24px; }
        li { margin: 7px 0; }
        pre {
          overflow-x: auto; margin: 16px 0; padding: 16px;
          background: #121725; color: #DCE4FF; border-radius: 14px;
          font-size: 14px; line-height: 1.6;
        }
        code {
          padding: 2px 5px; color: $accent; background: $soft;
          border-radius: 5px; font-family: monospace;
        }
        pre code { padding: 0; color: inherit; background: transparent; }
        table { width: 100%; border-collapse: collapse; display: block; overflow-x: auto; }
        th, td { min-width: 90px; padding: 10px; border: 1px solid $line; text-align: left; }
        th { background: $soft; color: $accent; }
        blockquote {
          margin: 14px 0; padding: 10px 14px; color: $muted;
          background: $soft; border-left: 4px solid #2F66F5; border-radius: 8px;
        }
        a { color: #2F66F5; text-decoration: none; }
        img, iframe { max-width: 100%; height: auto; }
        input, .toolbar { display: none !important; }
      </style>
    </head>
    <body>
      $body
    </body>
    </html>
    """.trimIndent() }

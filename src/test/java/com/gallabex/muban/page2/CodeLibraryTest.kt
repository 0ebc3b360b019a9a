/*
 * Covers the saved code library: the editor screen that inserts rows, the code detail screen, the
 * CodeAdapter list, the notifications screen and DatabaseHelper itself. The UI and the tests read
 * and write the same SQLite database through DatabaseHelper. A row saved on screen is therefore
 * visible to a helper created on the application context. Shown code is read from the first child
 * TextView of a CodeView. The last test builds a version-1 database by hand and checks that
 * opening it through DatabaseHelper keeps its rows.
 */
package com.gallabex.muban.page2

import android.content.ClipboardManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blacksquircle.ui.editorkit.widget.TextProcessor
import com.gallabex.matlab.MainActivity
import com.gallabex.matlab.R
import com.gallabex.matlab.idle
import com.gallabex.matlab.launchMain
import com.gallabex.matlab.nav
import com.gallabex.matlab.waitUntil
import com.gallabex.muban.page1.DatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import thereisnospon.codeview.CodeView

@RunWith(RobolectricTestRunner::class)
class CodeLibraryTest {
    private lateinit var activity: MainActivity
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        activity = launchMain()
    }

    /**
     * Assumes the CodeView renders its text in a TextView at child 0.
     */
    private fun shownCode(view: CodeView) = (view.getChildAt(0) as android.widget.TextView).text.toString()

    @Test
    fun editorSavesItsTextAndAFailedInsertSaysSo() {
        activity.nav.navigate(R.id.addFragment)
        idle()
        val editor = activity.findViewById<TextProcessor>(R.id.editor)
        // The editor starts with a placeholder comment line, which is replaced before saving.
        assertEquals("% 在此输入新的代码...\n", editor.text.toString())
        editor.setText("disp(1)")
        activity.findViewById<View>(R.id.saveButton).performClick()
        assertEquals("成功储存到代码库!", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("disp(1)"), DatabaseHelper(context).getAllCodes().map { it.codeContent })

        // Dropping the table makes the next insert fail, which the screen reports with a failure
        // toast.
        DatabaseHelper(context).writableDatabase.use { it.execSQL("DROP TABLE code") }
        activity.findViewById<View>(R.id.saveButton).performClick()
        assertEquals("储存失败.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun codeScreenShowsAndCopiesTheCode() {
        // The code argument is what the detail screen shows and copies.
        activity.nav.navigate(R.id.codeFragment, bundleOf("code" to "x = 1;"))
        idle()
        assertEquals("x = 1;", shownCode(activity.findViewById(R.id.codeDetailCodeView)))
        activity.findViewById<View>(R.id.copyCodeButton).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("x = 1;", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("代码已复制到剪切板", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun adapterBindsSavedRowsAndReportsTheClickedCode() {
        val database = DatabaseHelper(context)
        database.addCode("a = 1;")
        database.addCode("b = 2;")
        var clicked: String? = null
        // The click callback receives the clicked row's code text.
        val adapter = CodeAdapter { clicked = it }
        adapter.submitList(database.getAllCodes())
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
            // Measuring and laying out at a fixed 320 by 800 creates and binds view holders
            // without attaching the list to a window.
            measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            layout(0, 0, 320, 800)
        }
        // Rows keep insertion order, so position 1 holds the second added code.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("b = 2;", shownCode(row.findViewById(R.id.codeview)))
        row.performClick()
        assertEquals("b = 2;", clicked)
        assertEquals("a = 1;", adapter.getCodeItemAt(0).codeContent)

        // A removed row leaves the list, so the next submitted list matches what is shown.
        adapter.removeItem(0)
        // The item count changes asynchronously after removal, so it is awaited.
        waitUntil { adapter.itemCount == 1 }
        assertEquals("b = 2;", adapter.getCodeItemAt(0).codeContent)
    }

    @Test
    fun notificationsScreenOpensWithTheBottomBar() {
        activity.nav.navigate(R.id.notificationsFragment)
        idle()
        assertTrue(activity.findViewById<View>(R.id.recyclerView2) != null)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomBar).visibility)
    }

    @Test
    fun databaseAddsListsDeletesAndKeepsRowsOnUpgrade() {
        // Creates the database file at version 1 with one row, so opening it with DatabaseHelper
        // next must run its upgrade over existing data.
        object : SQLiteOpenHelper(context, DatabaseHelper.DATABASE_NAME, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE code (id INTEGER PRIMARY KEY AUTOINCREMENT, code_content TEXT)")
                db.execSQL("INSERT INTO code (code_content) VALUES ('old = 1;')")
            }

            /**
             * Left empty because this helper only creates the old-version file.
             */
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.writableDatabase.close()

        val database = DatabaseHelper(context)
        assertEquals(listOf("old = 1;"), database.getAllCodes().map { it.codeContent })
        val id = database.addCode("new = 2;")
        // addCode returns the new row id, positive after a successful insert.
        assertTrue(id > 0)
        // Only the id selects the row: a blank content string still deletes the old row.
        database.deleteCode(CodeItem(database.getAllCodes().first().id, ""))
        // Only the new row remains, its returned Long id matching the Int id in CodeItem.
        assertEquals(listOf(CodeItem(id.toInt(), "new = 2;")), database.getAllCodes())
    }
}

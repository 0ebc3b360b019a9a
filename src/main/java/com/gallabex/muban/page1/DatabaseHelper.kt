/*
 * Stores code snippets in a single SQLite table that holds an auto-incremented id and the text.
 * Create, upgrade and downgrade all run the same CREATE TABLE IF NOT EXISTS, so a version change
 * never drops or migrates existing rows. Each public method opens the database, does one operation
 * and closes it again, so callers hold no connection between calls.
 */
package com.gallabex.muban.page1

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.gallabex.muban.page2.CodeItem

class DatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        const val DATABASE_NAME = "codeStorage.db"
        /**
         * Changing this number triggers onUpgrade or onDowngrade, and both only run the table
         * check again.
         */
        private const val DATABASE_VERSION = 2
        const val TABLE_NAME = "code"
        const val COLUMN_ID = "id"
        const val COLUMN_CODE = "code_content"
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db?.let { ensureCodeTable(it) }
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.let { ensureCodeTable(it) }
    }

    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // 降级时只确保表存在
        db?.let { ensureCodeTable(it) }
    }

    fun deleteCode(codeItem: CodeItem) {
        val db = writableDatabase
        // Matches by id alone, so an id with no row deletes nothing and raises no error.
        db.delete(TABLE_NAME, "$COLUMN_ID=?", arrayOf(codeItem.id.toString()))
        db.close()
    }

    fun addCode(codeContent: String): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_CODE, codeContent)
        }
        // insert returns the new row id, or -1 if the insert failed.
        val id = db.insert(TABLE_NAME, null, values)
        db.close()
        return id
    }

    fun getAllCodes(): List<CodeItem> {
        val codes = mutableListOf<CodeItem>()
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME", null)
        if (cursor.moveToFirst()) {
            do {
                val idColumnIndex = cursor.getColumnIndex(COLUMN_ID)
                val contentColumnIndex = cursor.getColumnIndex(COLUMN_CODE)
                // Rows are skipped rather than causing a failure if either column is missing, and
                // an empty table gives an empty list.
                if (idColumnIndex != -1 && contentColumnIndex != -1) {
                    val id = cursor.getInt(idColumnIndex)
                    val codeContent = cursor.getString(contentColumnIndex)
                    codes.add(CodeItem(id, codeContent))
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return codes
    }

    private fun ensureCodeTable(db: SQLiteDatabase) {
        // 创建表时检查是否存在
        val createTableQuery = """
            CREATE TABLE IF NOT EXISTS $TABLE_NAME (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_CODE TEXT
            )
        """.trimIndent()
        db.execSQL(createTableQuery)
    }
}

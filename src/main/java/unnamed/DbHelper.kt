package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * History records: each row keeps the template map as Gson JSON ("data") and its answer
 * ("result"). Every call opens and closes the database, so a helper may be made and dropped per use.
 */
class DbHelper(context: Context) : SQLiteOpenHelper(context, "history.db", null, 1) {
    private val gson = Gson()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE record (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, result TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Returns the new row's id, or -1 on failure. */
    fun insert(map: Map<String, Any>, result: String): Long = writableDatabase.use {
        it.insert("record", null, ContentValues().apply {
            put("data", gson.toJson(map))
            put("result", result)
        })
    }

    fun saveAnswer(id: Long, text: String) {
        writableDatabase.use {
            it.update("record", ContentValues().apply { put("result", text) }, "id = ?", arrayOf(id.toString()))
        }
    }

    /**
     * Up to limit rows, newest first, each {"data": the saved map, "result": the answer}. Gson
     * reads the map's numbers back as Double.
     */
    fun load(limit: Int): List<Map<String, Any>> {
        val type = object : TypeToken<Map<String, Any>>() {}.type
        return readableDatabase.use { db ->
            db.rawQuery("SELECT data, result FROM record ORDER BY id DESC LIMIT ?", arrayOf(limit.toString())).use { c ->
                val list = ArrayList<Map<String, Any>>()
                while (c.moveToNext()) {
                    val data: Map<String, Any> = gson.fromJson(c.getString(0), type)
                    list.add(mapOf("data" to data, "result" to (c.getString(1) ?: "")))
                }
                list
            }
        }
    }
}

/*
 * Stores plan JSON strings in a local SQLite table grouped by category, and copies the whole
 * database file out or merges another one in. Each public call opens its own connection through
 * open and closes it before returning. saveAll replaces one category's rows in a single
 * transaction, and loadAll reads them back in insertion order. importFrom copies the incoming
 * stream to a temporary file and reads its rows through readPlans. It then deletes local plans
 * whose extracted "id" matches an incoming one and inserts the incoming plans, each tagged by
 * markBuiltin.
 */
package cn.altevel.service

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.InputStream
import java.io.OutputStream

object PlanDatabase {

    private const val DB_NAME = "app_plans.db"
    private const val TABLE = "saved_plans"
    /**
     * Captures the integer after the first "id" key found anywhere in the text, so {"id": -42,
     * "x": 1} yields -42; this is a text match, not a JSON parse.
     */
    private val PLAN_ID_PATTERN = Regex("""\"id\"\s*:\s*(-?\d+)""")

    /**
     * The caller must close the returned database; the CREATE TABLE IF NOT EXISTS means any open
     * also creates the table on first use.
     */
    private fun open(context: Context): SQLiteDatabase {
        val dbFile = context.getDatabasePath(DB_NAME)
        val db = SQLiteDatabase.openOrCreateDatabase(dbFile.absolutePath, null)
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE ("
                + "category TEXT NOT NULL, "
                + "json TEXT NOT NULL, "
                + "updated_at INTEGER NOT NULL)"
        )
        return db
    }

    fun loadAll(context: Context, category: String): List<String> {
        val db = open(context)
        try {
            val list = mutableListOf<String>()
            // Ascending rowid gives insertion order, which saveAll makes equal to the order of the
            // list it was given.
            db.rawQuery(
                "SELECT json FROM $TABLE WHERE category = ? ORDER BY rowid ASC",
                arrayOf(category)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(0))
                }
            }
            return list
        } finally {
            db.close()
        }
    }

    fun saveAll(context: Context, category: String, jsons: List<String>) {
        val db = open(context)
        try {
            // If an exception is thrown partway, endTransaction runs without
            // setTransactionSuccessful, so the delete is rolled back and the category keeps its
            // previous rows.
            db.beginTransaction()
            db.delete(TABLE, "category = ?", arrayOf(category))
            for (json in jsons) {
                val cv = ContentValues().apply {
                    put("category", category)
                    put("json", json)
                    put("updated_at", System.currentTimeMillis())
                }
                db.insert(TABLE, null, cv)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            db.close()
        }
    }

    fun export(context: Context, output: OutputStream) {
        // Make sure the database file and its table exist before copying
        open(context).close()
        val dbFile = context.getDatabasePath(DB_NAME)
        dbFile.inputStream().use { it.copyTo(output) }
    }

    /**
     * Inserts "builtin":true right after the first opening brace unless the text already contains
     * a quoted builtin anywhere, so {"id":1} becomes {"builtin":true,"id":1}; text with no brace
     * comes back unchanged.
     */
    fun markBuiltin(json: String): String {
        if (json.contains("\"builtin\"")) return json
        val idx = json.indexOf('{')
        if (idx < 0) return json
        return json.substring(0, idx + 1) + "\"builtin\":true," + json.substring(idx + 1)
    }

    fun importFrom(context: Context, input: InputStream): Boolean {
        // The temporary copy sits beside the live database file and is deleted on every return
        // path, including the failure path.
        val tempFile = File(context.getDatabasePath(DB_NAME).absolutePath + ".tmp")
        return try {
            input.use { source -> tempFile.outputStream().use { source.copyTo(it) } }
            // A stream that is not a SQLite file with this table makes readPlans throw, which ends
            // in the catch below and returns false.
            val incoming = readPlans(tempFile.absolutePath)
            // An import with no usable rows returns false and leaves local data untouched.
            if (incoming.isEmpty()) {
                tempFile.delete()
                return false
            }
            val db = open(context)
            try {
                db.beginTransaction()
                for ((category, rows) in incoming) {
                    // Existing plans sharing an id with an imported one are replaced
                    val incomingIds = rows.mapNotNull { it.first }.toSet()
                    if (incomingIds.isNotEmpty()) {
                        val staleRowIds = mutableListOf<Long>()
                        db.rawQuery(
                            "SELECT rowid, json FROM $TABLE WHERE category = ?",
                            arrayOf(category)
                        ).use { cursor ->
                            while (cursor.moveToNext()) {
                                val id = planId(cursor.getString(1))
                                if (id != null && id in incomingIds) {
                                    staleRowIds.add(cursor.getLong(0))
                                }
                            }
                        }
                        for (rowid in staleRowIds) {
                            db.delete(TABLE, "rowid = ?", arrayOf(rowid.toString()))
                        }
                    }
                    // Every incoming plan is inserted as a new row, whether or not it replaced a
                    // local plan.
                    for ((_, json) in rows) {
                        val cv = ContentValues().apply {
                            put("category", category)
                            put("json", markBuiltin(json))
                            put("updated_at", System.currentTimeMillis())
                        }
                        db.insert(TABLE, null, cv)
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                // An exception in any category rolls back all categories together and then reaches
                // the outer catch, which returns false.
                db.endTransaction()
                db.close()
            }
            tempFile.delete()
            true
        } catch (ex: Exception) {
            tempFile.delete()
            false
        }
    }

    /**
     * Groups the source rows by category in first-seen order, pairing each json with its extracted
     * id and skipping rows whose category or json is null.
     */
    private fun readPlans(path: String): Map<String, List<Pair<Long?, String>>> {
        val map = linkedMapOf<String, MutableList<Pair<Long?, String>>>()
        val src = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
        try {
            src.rawQuery("SELECT category, json FROM $TABLE", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val category = cursor.getString(0) ?: continue
                    val json = cursor.getString(1) ?: continue
                    map.getOrPut(category) { mutableListOf() }.add(planId(json) to json)
                }
            }
        } finally {
            src.close()
        }
        return map
    }

    private fun planId(json: String): Long? {
        val m = PLAN_ID_PATTERN.find(json) ?: return null
        // toLongOrNull gives null for digits that overflow Long, so such a plan counts as having
        // no id.
        return m.groupValues[1].toLongOrNull()
    }
}

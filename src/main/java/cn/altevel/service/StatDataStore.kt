/*
 * Keeps StatData entries in PlanDatabase as one JSON string each under a fixed category; load
 * falls back to an older SharedPreferences JSON array when the database yields none.
 */
package cn.altevel.service

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object StatDataStore {
    private const val OLD_PREFS = "stat_data"
    private const val OLD_KEY = "data"
    private const val CATEGORY = "stat_data"

    private val gson = Gson()
    private val type: Class<StatData> = StatData::class.java

    fun load(context: Context): List<StatData> {
        val fromDb = PlanDatabase.loadAll(context, CATEGORY).mapNotNull {
            // Entries that fail to parse are dropped rather than failing the whole load.
            try { gson.fromJson(it, type) } catch (_: Exception) { null }
        }
        if (fromDb.isNotEmpty()) return fromDb

        val prefs = context.getSharedPreferences(OLD_PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString(OLD_KEY, null) ?: return emptyList()
        val oldType = object : TypeToken<List<StatData>>() {}.type
        val list: List<StatData> = try {
            gson.fromJson(json, oldType) ?: emptyList()
        } catch (_: Exception) { emptyList() }
        // Copies the old list into the database so later loads read it from there.
        if (list.isNotEmpty()) save(context, list)
        return list
    }

    fun save(context: Context, data: List<StatData>) {
        PlanDatabase.saveAll(context, CATEGORY, data.map { gson.toJson(it) })
    }
}

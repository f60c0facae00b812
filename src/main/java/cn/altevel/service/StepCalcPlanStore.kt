package cn.altevel.service

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 多步计算方案的本地持久化存储。
 */
object StepCalcPlanStore {
    private const val OLD_PREFS = "step_calc_plans"
    private const val OLD_KEY = "plans"

    private val gson = Gson()
    private val type = StepCalcPlan::class.java

    /** 每个数据库独立的分类名，用于按数据库保存步骤计算方案 */
    private fun categoryFor(dbName: String?): String {
        // Null, blank and "default" all share the unsuffixed category.
        if (dbName.isNullOrBlank() || dbName == "default") return "step_calc_plans"
        return "step_calc_plans:$dbName"
    }

    fun load(context: Context, dbName: String? = null): List<StepCalcPlan> {
        val catName = categoryFor(dbName)
        val fromDb = PlanDatabase.loadAll(context, catName).mapNotNull {
            try { gson.fromJson(it, type) } catch (_: Exception) { null }
        }
        // Migration runs only when dbName is null or "default"; a blank name reads the default
        // category but skips migration, and other names with no rows get an empty list.
        if (fromDb.isNotEmpty()) return fromDb

        // 迁移：旧 SharedPreferences → PlanDatabase（仅迁移到 default 数据库）
        if (dbName == null || dbName == "default") {
            val prefs = context.getSharedPreferences(OLD_PREFS, Context.MODE_PRIVATE)
            val json = prefs.getString(OLD_KEY, null) ?: return emptyList()
            val oldType = object : TypeToken<List<StepCalcPlan>>() {}.type
            val list: List<StepCalcPlan> = try {
                gson.fromJson(json, oldType) ?: emptyList()
            } catch (_: Exception) { emptyList() }
            // "default" maps to the category read above, so the next load finds these rows. The old
            // entry is removed once moved, so plans deleted later are not migrated again.
            if (list.isNotEmpty()) { save(context, "default", list); prefs.edit().remove(OLD_KEY).apply() }
            return list
        }
        return emptyList()
    }

    fun save(context: Context, dbName: String, plans: List<StepCalcPlan>) {
        PlanDatabase.saveAll(context, categoryFor(dbName), plans.map { gson.toJson(it) })
    }
}

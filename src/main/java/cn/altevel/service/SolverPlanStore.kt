/*
 * Persists solver plans through PlanDatabase under one fixed category, storing each plan as its
 * own Gson JSON string. Loading tries the database first. Only when the database yields no
 * parsable plan does it read a legacy JSON list from shared preferences. A non-empty legacy list
 * is then written back through save, so later loads find it in the database.
 */
package cn.altevel.service

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object SolverPlanStore {
    private const val OLD_PREFS = "solver_plans"
    private const val OLD_KEY = "plans"
    private const val CATEGORY = "solver_plans"
    private val gson = Gson()
    private val type = SolverPlan::class.java

    fun load(context: Context): List<SolverPlan> {
        val rows = PlanDatabase.loadAll(context, CATEGORY)
        // Any row that fails to parse is dropped without error instead of failing the whole load.
        val fromDb = rows.mapNotNull { row ->
            try { gson.fromJson(row, type) } catch (e: Exception) { null }
        }
        if (fromDb.isNotEmpty()) return fromDb

        // Fall back to the legacy shared-preferences storage and migrate it into the database
        val prefs = context.getSharedPreferences(OLD_PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString(OLD_KEY, null) ?: return emptyList()
        // The TypeToken keeps the List element type, which the class-only type field cannot
        // express.
        val oldType = object : TypeToken<List<SolverPlan>>() {}.type
        val migrated = try {
            gson.fromJson<List<SolverPlan>>(json, oldType) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        if (migrated.isNotEmpty()) save(context, migrated)
        return migrated
    }

    fun save(context: Context, plans: List<SolverPlan>) {
        PlanDatabase.saveAll(context, CATEGORY, plans.map { gson.toJson(it) })
    }
}

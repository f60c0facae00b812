package cn.altevel.service

import android.database.sqlite.SQLiteDatabase
import cn.altevel.data.db.AppDatabase
import cn.altevel.data.db.CategoryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The object has no fields, so calls share no state beyond the database handles and lists passed
 * in.
 */
object FormulaMergeService {

    /**
     * 扫描导入的数据库与本地数据库，统计重复的分类与公式（见 countMergeConflicts）。
     * 在 IO 线程上执行。
     */
    suspend fun checkForDuplicates(
        sourcePath: String,
        database: AppDatabase
    ): MergeConflictSummary = withContext(Dispatchers.IO) { countMergeConflicts(sourcePath, database) }

    /**
     * 执行合并操作（见 mergeBody：子分类、公式及三种冲突处理）。在 IO 线程上运行。
     */
    suspend fun merge(
        sourcePath: String,
        action: MergeConflictAction,
        database: AppDatabase
    ): MergeResult = withContext(Dispatchers.IO) { mergeBody(sourcePath, database, action) }

    // ---- 只读打开导入数据库 ----
    internal fun openSource(path: String): SQLiteDatabase? {
        return try {
            // Any exception from opening becomes null, so callers test for null instead of
            // catching. A non-null result belongs to the caller, who must close it.
            SQLiteDatabase.openDatabase(
                path,
                null,
                SQLiteDatabase.OPEN_READONLY
            )
        } catch (e: Exception) {
            null
        }
    }

    // ---- 读取导入数据库的分类 ----
    internal data class SourceCategory(
        val id: Int,
        val name: String,
        val parentId: Int?,
        val sortOrder: Int
    )

    /**
     * All four columns are required. If any of them is absent, the result is an empty list, never
     * a list of partly filled categories.
     */
    internal fun readCategories(db: SQLiteDatabase): List<SourceCategory> {
        val existingCategoryColumns = tableColumnNames(db, "Categories")
        val idColumn = pick(existingCategoryColumns, "Id", "id") ?: return emptyList()
        val nameColumn = pick(existingCategoryColumns, "Name", "name") ?: return emptyList()
        val parentIdColumn = pick(existingCategoryColumns, "ParentId", "parentId") ?: return emptyList()
        val sortOrderColumn = pick(existingCategoryColumns, "SortOrder", "sortOrder") ?: return emptyList()

        val sql = "SELECT ${quote(idColumn)}, ${quote(nameColumn)}, ${quote(parentIdColumn)}, ${quote(sortOrderColumn)} FROM ${quote("Categories")}"
        val cursor = db.rawQuery(sql, null)
        /**
         * use closes the cursor even when getColumnIndexOrThrow throws part way through the rows.
         */
        return cursor.use {
            val result = mutableListOf<SourceCategory>()
            while (it.moveToNext()) {
                val parentIdIdx = it.getColumnIndexOrThrow(parentIdColumn)
                // NULL is checked explicitly so that a root category gets a null parent instead of
                // whatever number getInt would give for a NULL.
                val parentId = if (it.isNull(parentIdIdx)) null else it.getInt(parentIdIdx)
                result.add(
                    SourceCategory(
                        id = it.getInt(it.getColumnIndexOrThrow(idColumn)),
                        name = it.getString(it.getColumnIndexOrThrow(nameColumn)) ?: "",
                        parentId = parentId,
                        sortOrder = it.getInt(it.getColumnIndexOrThrow(sortOrderColumn))
                    )
                )
            }
            result
        }
    }

    /**
     * Orders source categories so that every parent comes before its children: by depth in the
     * source tree, then by sortOrder. A parent missing from the source (or a cycle) ends the walk.
     */
    internal fun parentsFirst(categories: List<SourceCategory>): List<SourceCategory> {
        // Ids are unique keys here: if two source rows share an id, associateBy keeps the last one
        // as the parent lookup.
        val byId = categories.associateBy { it.id }
        fun depth(c: SourceCategory): Int {
            var d = 0
            var p = c.parentId?.let { byId[it] }
            // The bound d < categories.size stops cycles. For example, ids 5 and 6 that name each
            // other as parent, in a list of size 2, both stop at depth 2. For the chain 1 ← 2 ← 3
            // the depths are 0, 1 and 2, and a parent id absent from the list ends the walk at the
            // depth reached so far.
            while (p != null && d < categories.size) { d++; p = p.parentId?.let { byId[it] } }
            return d
        }
        // sortedWith is stable, so rows with equal depth and sortOrder keep their source order.
        return categories.sortedWith(compareBy({ depth(it) }, { it.sortOrder }))
    }

    // ---- 读取导入数据库的公式 ----
    internal data class SourceFormula(
        val id: Int,
        val categoryId: Int,
        val name: String,
        val resultName: String,
        val formulaType: Int,
        val lookupData: String,
        val expression: String,
        val description: String,
        val symbolDescription: String,
        val unit: String,
        val isHidden: Boolean,
        val passwordHash: String?,
        val variables: List<SourceVariable>
    )

    /**
     * A variable holds no formula id of its own. It is tied to its formula only by sitting in that
     * SourceFormula's variables list.
     */
    internal data class SourceVariable(
        val name: String,
        val displayName: String,
        val unit: String,
        val defaultValue: Double?,
        val description: String,
        val sortOrder: Int
    )

    /**
     * ResultName, FormulaType and LookupData are optional and default to "", 0 and "". Every other
     * column listed is required, and if one is missing the whole result is empty.
     */
    internal fun readFormulas(db: SQLiteDatabase): List<SourceFormula> {
        val existingFormulaColumns = tableColumnNames(db, "Formulas")
        val idColumn = pick(existingFormulaColumns, "Id", "id") ?: return emptyList()
        val categoryIdColumn = pick(existingFormulaColumns, "CategoryId", "categoryId") ?: return emptyList()
        val nameColumn = pick(existingFormulaColumns, "Name", "name") ?: return emptyList()
        val resultNameColumn = pick(existingFormulaColumns, "ResultName", "resultName")
        val formulaTypeColumn = pick(existingFormulaColumns, "FormulaType", "formulaType")
        val lookupDataColumn = pick(existingFormulaColumns, "LookupData", "lookupData")
        val expressionColumn = pick(existingFormulaColumns, "Expression", "expression") ?: return emptyList()
        val descriptionColumn = pick(existingFormulaColumns, "Description", "description") ?: return emptyList()
        val symbolDescriptionColumn = pick(existingFormulaColumns, "SymbolDescription", "symbolDescription") ?: return emptyList()
        val unitColumn = pick(existingFormulaColumns, "Unit", "unit") ?: return emptyList()
        val isHiddenColumn = pick(existingFormulaColumns, "IsHidden", "isHidden") ?: return emptyList()
        val passwordHashColumn = pick(existingFormulaColumns, "PasswordHash", "passwordHash") ?: return emptyList()

        /**
         * Optional columns join the SELECT only when present, so the query never names a column
         * the file lacks.
         */
        val selectColumns = buildList {
            add(idColumn)
            add(categoryIdColumn)
            add(nameColumn)
            resultNameColumn?.let(::add)
            formulaTypeColumn?.let(::add)
            lookupDataColumn?.let(::add)
            add(expressionColumn)
            add(descriptionColumn)
            add(symbolDescriptionColumn)
            add(unitColumn)
            add(isHiddenColumn)
            add(passwordHashColumn)
        }
        val sql = "SELECT ${selectColumns.joinToString(", ") { quote(it) }} FROM ${quote("Formulas")}"
        // Room names the variables table formula_variables; older files call it FormulaVariables.
        val variableTable = if (tableColumnNames(db, "FormulaVariables").isNotEmpty()) "FormulaVariables" else "formula_variables"
        /**
         * The variable columns are read once and reused for every formula row.
         */
        val variableColumns = tableColumnNames(db, variableTable)
        val cursor = db.rawQuery(sql, null)
        return cursor.use {
            val result = mutableListOf<SourceFormula>()
            while (it.moveToNext()) {
                val formulaId = it.getInt(it.getColumnIndexOrThrow(idColumn))
                val passwordHashIndex = it.getColumnIndexOrThrow(passwordHashColumn)
                result.add(
                    SourceFormula(
                        id = formulaId,
                        categoryId = it.getInt(it.getColumnIndexOrThrow(categoryIdColumn)),
                        name = it.getString(it.getColumnIndexOrThrow(nameColumn)) ?: "",
                        resultName = resultNameColumn?.let { column -> it.getString(it.getColumnIndexOrThrow(column)) } ?: "",
                        formulaType = formulaTypeColumn?.let { column -> it.getInt(it.getColumnIndexOrThrow(column)) } ?: 0,
                        lookupData = lookupDataColumn?.let { column -> it.getString(it.getColumnIndexOrThrow(column)) } ?: "",
                        expression = it.getString(it.getColumnIndexOrThrow(expressionColumn)) ?: "",
                        description = it.getString(it.getColumnIndexOrThrow(descriptionColumn)) ?: "",
                        symbolDescription = it.getString(it.getColumnIndexOrThrow(symbolDescriptionColumn)) ?: "",
                        unit = it.getString(it.getColumnIndexOrThrow(unitColumn)) ?: "",
                        isHidden = it.getInt(it.getColumnIndexOrThrow(isHiddenColumn)) != 0,
                        passwordHash = if (it.isNull(passwordHashIndex)) null else it.getString(passwordHashIndex),
                        variables = readVariables(db, formulaId, variableColumns, variableTable)
                    )
                )
            }
            result
        }
    }

    // ---- 读取导入数据库的变量 ----
    private fun readVariables(db: SQLiteDatabase, formulaId: Int, existingVariableColumns: Set<String>, table: String): List<SourceVariable> {
        // All seven columns are needed. If one is missing, this formula gets an empty variable
        // list, but the formula itself is still returned.
        val formulaIdColumn = pick(existingVariableColumns, "FormulaId", "formulaId") ?: return emptyList()
        val nameColumn = pick(existingVariableColumns, "Name", "name") ?: return emptyList()
        val displayNameColumn = pick(existingVariableColumns, "DisplayName", "displayName") ?: return emptyList()
        val unitColumn = pick(existingVariableColumns, "Unit", "unit") ?: return emptyList()
        val defaultValueColumn = pick(existingVariableColumns, "DefaultValue", "defaultValue") ?: return emptyList()
        val descriptionColumn = pick(existingVariableColumns, "Description", "description") ?: return emptyList()
        val sortOrderColumn = pick(existingVariableColumns, "SortOrder", "sortOrder") ?: return emptyList()

        // The query filters by the bound formula id and orders by sortOrder, so the list already
        // comes back in display order.
        val sql = "SELECT ${quote(nameColumn)}, ${quote(displayNameColumn)}, ${quote(unitColumn)}, ${quote(defaultValueColumn)}, ${quote(descriptionColumn)}, ${quote(sortOrderColumn)} " +
                "FROM ${quote(table)} WHERE ${quote(formulaIdColumn)} = ? ORDER BY ${quote(sortOrderColumn)}"
        // rawQuery takes its arguments as strings, so the id is bound as text.
        val cursor = db.rawQuery(
            sql,
            arrayOf(formulaId.toString())
        )
        return cursor.use {
            val result = mutableListOf<SourceVariable>()
            while (it.moveToNext()) {
                val defaultValueIdx = it.getColumnIndexOrThrow(defaultValueColumn)
                // A NULL default stays null instead of becoming 0.0.
                val defaultValue = if (it.isNull(defaultValueIdx)) null else it.getDouble(defaultValueIdx)
                result.add(
                    SourceVariable(
                        name = it.getString(it.getColumnIndexOrThrow(nameColumn)) ?: "",
                        displayName = it.getString(it.getColumnIndexOrThrow(displayNameColumn)) ?: "",
                        unit = it.getString(it.getColumnIndexOrThrow(unitColumn)) ?: "",
                        defaultValue = defaultValue,
                        description = it.getString(it.getColumnIndexOrThrow(descriptionColumn)) ?: "",
                        sortOrder = it.getInt(it.getColumnIndexOrThrow(sortOrderColumn))
                    )
                )
            }
            result
        }
    }

    private fun tableColumnNames(db: SQLiteDatabase, tableName: String): Set<String> {
        return try {
            db.rawQuery("PRAGMA table_info(${quote(tableName)})", null).use { cursor ->
                buildSet {
                    while (cursor.moveToNext()) {
                        add(cursor.getString(1))
                    }
                }
            }
        } catch (e: Exception) {
            emptySet()
        }
    }

    /**
     * The new sortOrder goes one past the largest among local siblings with the same parent, where
     * a null parent means top level. For example, siblings at 3 and 7 give 8, and no siblings give
     * 1.
     */
    internal fun nextCategorySortOrder(localCategories: List<CategoryEntity>, parentId: Int?): Int {
        return (localCategories
            .filter { it.parentId == parentId }
            .maxOfOrNull { it.sortOrder }
            ?: 0) + 1
    }

    /**
     * Names are tried in the order given and the first one present wins. Matching against the set
     * is case-sensitive.
     */
    private fun pick(existingColumns: Set<String>, vararg names: String): String? {
        return names.firstOrNull { it in existingColumns }
    }

    /**
     * The identifier is wrapped in double quotes, the SQL form for identifiers, so each name is
     * read as a table or column name rather than a keyword or a string literal.
     */
    private fun quote(identifier: String): String {
        return "\"$identifier\""
    }
}

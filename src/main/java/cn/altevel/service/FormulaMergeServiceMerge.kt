/*
 * Merges the categories and formulas read from the source at sourcePath into the app database.
 * Source categories are matched to current ones by name under their mapped parent, and source
 * formulas by name under their mapped category. categoryIdMap carries source category ids to
 * destination ids, so the category pass must finish before the formula pass can place any formula.
 * On a match, MergeConflictAction chooses one of three outcomes: keep the current row, add a copy
 * under a numbered name, or overwrite the current row with the imported one. In-memory lists and
 * key maps are updated after each write, so later lookups in the same run see earlier changes.
 */
package cn.altevel.service

import cn.altevel.data.db.AppDatabase
import cn.altevel.data.db.CategoryEntity
import cn.altevel.data.db.FormulaEntity
import cn.altevel.data.db.FormulaVariableEntity

internal suspend fun FormulaMergeService.mergeBody(
    sourcePath: String,
    database: AppDatabase,
    action: MergeConflictAction
): MergeResult {
    // If the source cannot be opened, returns MergeResult(0, 0) before touching the database.
    // Otherwise the finally block closes the source whether the merge returns or throws.
    val source = openSource(sourcePath) ?: return MergeResult(0, 0)
    try {
        val categoryDao = database.categoryDao()
        val formulaDao = database.formulaDao()
        val variableDao = database.formulaVariableDao()
        val sourceCategories = readCategories(source)
        val sourceFormulas = readFormulas(source)
        // Current rows are loaded only once. The code below keeps these lists and the key maps in
        // step with its own writes instead of reloading them.
        val currentCategories = categoryDao.getAll().toMutableList()
        val currentFormulas = formulaDao.getAll().toMutableList()

        // A category is keyed by its name within its parent, with a null parent for top level. A
        // formula is keyed by its name within its category. If the database already holds
        // duplicate keys, associateBy keeps the last one.
        val categoryByKey = currentCategories.associateBy { it.name to it.parentId }.toMutableMap()
        val formulaByKey = currentFormulas.associateBy { it.categoryId to it.name }.toMutableMap()
        // Maps a source category id to a destination category id. A source category absent here
        // was skipped, and the formula pass then skips its formulas as well.
        val categoryIdMap = mutableMapOf<Int, Int>()
        var addedCategories = 0
        var addedFormulas = 0

        // Inserts a category and records the copy, carrying the id returned by insert, in
        // currentCategories and categoryByKey. This lets the next sort order computation and later
        // conflict and suffix checks see it.
        suspend fun insertCategory(name: String, parentId: Int?): CategoryEntity {
            val entity = CategoryEntity(
                name = name,
                parentId = parentId,
                sortOrder = nextCategorySortOrder(currentCategories, parentId)
            )
            val inserted = CategoryEntity(
                id = categoryDao.insert(entity).toInt(),
                name = entity.name,
                parentId = entity.parentId,
                sortOrder = entity.sortOrder
            )
            currentCategories += inserted
            categoryByKey[inserted.name to inserted.parentId] = inserted
            return inserted
        }

        // Parents first (at any depth), so that child categories can be mapped to their new parent ids
        parentsFirst(sourceCategories)
            .forEach { sourceCategory ->
                val mappedParentId = sourceCategory.parentId?.let { categoryIdMap[it] ?: return@forEach }
                // A category whose parent was not mapped is skipped by the line above, which
                // leaves all of its descendants unmapped too. The lookup uses the destination
                // parent id, so a child matches only under the category its parent was mapped to.
                val existing = categoryByKey[sourceCategory.name to mappedParentId]
                if (existing == null) {
                    categoryIdMap[sourceCategory.id] = insertCategory(sourceCategory.name, mappedParentId).id
                    addedCategories++
                    return@forEach
                }

                when (action) {
                    MergeConflictAction.KeepCurrent -> {
                        // Reuses the current category, so its formulas are matched one by one
                        // against the imported ones in the formula pass.
                        categoryIdMap[sourceCategory.id] = existing.id
                    }
                    MergeConflictAction.KeepAll -> {
                        // Tries name(2), name(3) and so on until the name is free under the same
                        // parent. For example, with Area and Area(2) present, the copy becomes
                        // Area(3). The new category starts empty, so its imported formulas are
                        // added rather than matched.
                        var suffix = 2
                        var newName = "${sourceCategory.name}($suffix)"
                        while (categoryByKey.containsKey(newName to mappedParentId)) {
                            suffix += 1
                            newName = "${sourceCategory.name}($suffix)"
                        }
                        categoryIdMap[sourceCategory.id] = insertCategory(newName, mappedParentId).id
                        addedCategories++
                    }
                    MergeConflictAction.KeepImported -> {
                        // Every formula now in the matched category is deleted, its variables
                        // first, and dropped from formulaByKey and currentFormulas. The formula
                        // pass then inserts the imported ones as new rows, which counts them as
                        // added. Child categories are left in place.
                        formulaDao.getByCategoryId(existing.id).forEach { formula ->
                            variableDao.deleteByFormulaId(formula.id)
                            formulaDao.delete(formula)
                            formulaByKey.remove(formula.categoryId to formula.name)
                        }
                        currentFormulas.removeAll { it.categoryId == existing.id }
                        // The name already equals the matched one, so only sortOrder changes and
                        // the categoryByKey key stays the same. This update is not counted as an
                        // added category.
                        val updated = existing.copy(
                            name = sourceCategory.name,
                            sortOrder = sourceCategory.sortOrder
                        )
                        categoryDao.update(updated)
                        categoryByKey[updated.name to updated.parentId] = updated
                        // Replaces the stale entry by id so that currentCategories reflects the
                        // updated row.
                        val index = currentCategories.indexOfFirst { it.id == updated.id }
                        if (index >= 0) currentCategories[index] = updated
                        categoryIdMap[sourceCategory.id] = updated.id
                    }
                }
            }

        // Runs only after every category has been mapped. A formula whose category was skipped is
        // ignored.
        sourceFormulas.forEach { sourceFormula ->
            val mappedCategoryId = categoryIdMap[sourceFormula.categoryId] ?: return@forEach
            val existing = formulaByKey[mappedCategoryId to sourceFormula.name]
            // One timestamp per source formula, used for both createdAt and updatedAt of any row
            // inserted for it.
            val now = System.currentTimeMillis()
            if (existing == null) {
                val entity = FormulaEntity(
                    categoryId = mappedCategoryId,
                    name = sourceFormula.name,
                    resultName = sourceFormula.resultName,
                    expression = sourceFormula.expression,
                    formulaType = sourceFormula.formulaType,
                    lookupData = sourceFormula.lookupData,
                    description = sourceFormula.description,
                    symbolDescription = sourceFormula.symbolDescription,
                    unit = sourceFormula.unit,
                    isHidden = sourceFormula.isHidden,
                    passwordHash = sourceFormula.passwordHash,
                    createdAt = now,
                    updatedAt = now
                )
                // Variables are inserted after the formula because they must carry its new id.
                val newId = formulaDao.insert(entity).toInt()
                variableDao.insertAll(sourceFormula.variables.map {
                    FormulaVariableEntity(
                        formulaId = newId,
                        name = it.name,
                        displayName = it.displayName,
                        unit = it.unit,
                        defaultValue = it.defaultValue,
                        description = it.description,
                        sortOrder = it.sortOrder
                    )
                })
                // Local copy with the new id. Recording it makes a later source formula with the
                // same name in this category take the conflict path.
                val inserted = FormulaEntity(
                    id = newId,
                    categoryId = mappedCategoryId,
                    name = sourceFormula.name,
                    resultName = sourceFormula.resultName,
                    expression = sourceFormula.expression,
                    formulaType = sourceFormula.formulaType,
                    lookupData = sourceFormula.lookupData,
                    description = sourceFormula.description,
                    symbolDescription = sourceFormula.symbolDescription,
                    unit = sourceFormula.unit,
                    isHidden = sourceFormula.isHidden,
                    passwordHash = sourceFormula.passwordHash,
                    createdAt = now,
                    updatedAt = now
                )
                currentFormulas += inserted
                formulaByKey[mappedCategoryId to sourceFormula.name] = inserted
                addedFormulas++
                return@forEach
            }

            when (action) {
                // Leaves the current formula and its variables unchanged.
                MergeConflictAction.KeepCurrent -> Unit
                MergeConflictAction.KeepAll -> {
                    // Same numbering as for categories, but scoped to the mapped category. For
                    // example, with Speed and Speed(2) there, the copy becomes Speed(3).
                    var suffix = 2
                    var newName = "${sourceFormula.name}($suffix)"
                    while (formulaByKey.containsKey(mappedCategoryId to newName)) {
                        suffix += 1
                        newName = "${sourceFormula.name}($suffix)"
                    }
                    val entity = FormulaEntity(
                        categoryId = mappedCategoryId,
                        name = newName,
                        resultName = sourceFormula.resultName,
                        expression = sourceFormula.expression,
                        formulaType = sourceFormula.formulaType,
                        lookupData = sourceFormula.lookupData,
                        description = sourceFormula.description,
                        symbolDescription = sourceFormula.symbolDescription,
                        unit = sourceFormula.unit,
                        isHidden = sourceFormula.isHidden,
                        passwordHash = sourceFormula.passwordHash,
                        createdAt = now,
                        updatedAt = now
                    )
                    val newId = formulaDao.insert(entity).toInt()
                    variableDao.insertAll(sourceFormula.variables.map {
                        FormulaVariableEntity(
                            formulaId = newId,
                            name = it.name,
                            displayName = it.displayName,
                            unit = it.unit,
                            defaultValue = it.defaultValue,
                            description = it.description,
                            sortOrder = it.sortOrder
                        )
                    })
                    val inserted = FormulaEntity(
                        id = newId,
                        categoryId = mappedCategoryId,
                        name = newName,
                        resultName = sourceFormula.resultName,
                        expression = sourceFormula.expression,
                        formulaType = sourceFormula.formulaType,
                        lookupData = sourceFormula.lookupData,
                        description = sourceFormula.description,
                        symbolDescription = sourceFormula.symbolDescription,
                        unit = sourceFormula.unit,
                        isHidden = sourceFormula.isHidden,
                        passwordHash = sourceFormula.passwordHash,
                        createdAt = now,
                        updatedAt = now
                    )
                    // Recorded under the suffixed name so that further duplicates pick the next
                    // free number.
                    currentFormulas += inserted
                    formulaByKey[mappedCategoryId to newName] = inserted
                    addedFormulas++
                }
                MergeConflictAction.KeepImported -> {
                    // Keeps the current row's id, category, name and createdAt, and takes every
                    // other field from the import. This update is not counted in the result.
                    val updated = existing.copy(
                        resultName = sourceFormula.resultName,
                        expression = sourceFormula.expression,
                        formulaType = sourceFormula.formulaType,
                        lookupData = sourceFormula.lookupData,
                        description = sourceFormula.description,
                        symbolDescription = sourceFormula.symbolDescription,
                        unit = sourceFormula.unit,
                        isHidden = sourceFormula.isHidden,
                        passwordHash = sourceFormula.passwordHash,
                        updatedAt = now
                    )
                    formulaDao.update(updated)
                    // Variables are replaced as a whole: the old ones are deleted, then the
                    // imported ones are inserted under the same formula id.
                    variableDao.deleteByFormulaId(updated.id)
                    variableDao.insertAll(sourceFormula.variables.map {
                        FormulaVariableEntity(
                            formulaId = updated.id,
                            name = it.name,
                            displayName = it.displayName,
                            unit = it.unit,
                            defaultValue = it.defaultValue,
                            description = it.description,
                            sortOrder = it.sortOrder
                        )
                    })
                    // The key is unchanged because the name and category are kept, so this only
                    // swaps in the updated entity.
                    formulaByKey[updated.categoryId to updated.name] = updated
                    val index = currentFormulas.indexOfFirst { it.id == updated.id }
                    if (index >= 0) currentFormulas[index] = updated
                }
            }
        }

        // Counts only inserted rows. KeepCurrent reuses and KeepImported updates add nothing to
        // either count.
        return MergeResult(addedCategories, addedFormulas)
    } finally {
        source.close()
    }
}

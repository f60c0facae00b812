package cn.altevel.service

import cn.altevel.data.db.AppDatabase

/**
 * 预估合并将遇到的同名冲突数量（仅读取比对，不写库）。
 *  - 分类：(name, parentId) 命中表内已存在分类，算 1 处冲突；
 *  - 公式：(categoryId, name) 命中表内已存在公式，算 1 处冲突。
 */
internal suspend fun countMergeConflicts(sourcePath: String, database: AppDatabase): MergeConflictSummary {
    // A source that cannot be opened counts as having no conflicts.
    val src = FormulaMergeService.openSource(sourcePath) ?: return MergeConflictSummary(0, 0)
    try {
        val srcCats = FormulaMergeService.readCategories(src)
        val srcFormulas = FormulaMergeService.readFormulas(src)

        val curCats = database.categoryDao().getAll()
        val curFormulas = database.formulaDao().getAll()
        val catByKey = curCats.associateBy { it.name to it.parentId }
        val formulaByKey = curFormulas.associateBy { it.categoryId to it.name }

        // 源 id → 目标 id 的预测映射（命中→复用，未命中→占位负数），用于公式冲突判定
        val srcIdToCatId = HashMap<Int, Int>()
        var nextPlaceholder = -1
        // Parents come first (at any depth) so their children can find the parent's target id. A
        // category whose parent is missing from the source is looked up as top-level.
        FormulaMergeService.parentsFirst(srcCats).forEach { c ->
            val parentId = c.parentId?.let { srcIdToCatId[it] }
            val existing = catByKey[c.name to parentId]
            if (existing != null) srcIdToCatId[c.id] = existing.id
            else {
                // Each unmatched category gets its own negative placeholder, so no two new
                // categories share a key.
                srcIdToCatId[c.id] = nextPlaceholder
                nextPlaceholder--
            }
        }

        var catConflicts = 0
        srcCats.forEach { c ->
            if (catByKey.containsKey(c.name to (c.parentId?.let { srcIdToCatId[it] }))) catConflicts++
        }

        var formulaConflicts = 0
        srcFormulas.forEach { f ->
            val tCat = srcIdToCatId[f.categoryId]
            // Formulas whose source category has no mapping are skipped.
            if (tCat != null && formulaByKey.containsKey(tCat to f.name)) formulaConflicts++
        }

        return MergeConflictSummary(catConflicts, formulaConflicts)
    } finally {
        // The source is closed even when reading or a query throws.
        src.close()
    }
}

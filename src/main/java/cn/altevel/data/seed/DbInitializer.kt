/*
 * Seeds an empty formula database with a two-level category tree, two extra entries under the kiln
 * heat balance node, and a set of cement-process formulas with their input variables. The public
 * function first checks for existing root categories, so seeding runs only while the database has
 * none. Each insert returns a row id that is kept in local maps and passed to later inserts. So
 * parents must be written before children, and formulas before their variables. The nested data
 * classes are in-memory templates that are turned into entities at insert time.
 */
package cn.altevel.data.seed

import cn.altevel.data.db.AppDatabase
import cn.altevel.data.db.CategoryEntity
import cn.altevel.data.db.FormulaDao
import cn.altevel.data.db.FormulaEntity
import cn.altevel.data.db.FormulaVariableDao
import cn.altevel.data.db.FormulaVariableEntity

/**
 * Holds no state between calls; every id map is a local of a single initialize run.
 */
object DbInitializer {

    /**
     * Suspends on each DAO call, so it must be called from a coroutine; it returns normally both
     * when it seeds and when it skips.
     */
    suspend fun initialize(database: AppDatabase) {
        val categoryDao = database.categoryDao()
        val formulaDao = database.formulaDao()
        val variableDao = database.formulaVariableDao()

        // 检查是否已有分类数据
        if (categoryDao.getRootCategories().isNotEmpty()) {
            // 已有数据，跳过初始化
            return
        }

        // One timestamp is shared by every formula in this run, including the two added by
        // addAdditionalFormulas, so all seeded formulas carry equal createdAt and updatedAt.
        val now = System.currentTimeMillis()

        // ======== 一级分类 ========
        val level1Names = listOf(
            "原料与化学", "热工计算", "粉磨工程", "工艺设计",
            "质量控制", "电气与自动化", "力学与结构", "经济指标"
        )
        // Maps a position in level1Names to the row id that insert returned, narrowed to Int;
        // positions 0..7 are the parentIndex values used by categoryDefs.
        val level1Ids = mutableMapOf<Int, Int>()
        // Level-one rows get no parentId and a sortOrder of position plus one, so "原料与化学" sorts 1
        // and "经济指标" sorts 8.
        level1Names.forEachIndexed { index, name ->
            val id = categoryDao.insert(CategoryEntity(name = name, sortOrder = index + 1)).toInt()
            level1Ids[index] = id
        }

        // ======== 二级分类 ========
        // parentIndex 为一级分类在 level1Names 中的下标
        val categoryDefs = listOf(
            // 1. 原料与化学
            CategoryDef("生料配比计算", 0, 1),
            CategoryDef("熟料率值计算", 0, 2),
            CategoryDef("化学成分换算", 0, 3),
            CategoryDef("煤质分析", 0, 4),
            // 2. 热工计算
            CategoryDef("窑系统热平衡", 1, 1),
            CategoryDef("预热器", 1, 2),
            CategoryDef("冷却机", 1, 3),
            CategoryDef("燃烧计算", 1, 4),
            CategoryDef("热损失", 1, 5),
            // 3. 粉磨工程
            CategoryDef("球磨机级配", 2, 1),
            CategoryDef("辊压机", 2, 2),
            CategoryDef("立磨", 2, 3),
            CategoryDef("选粉机", 2, 4),
            CategoryDef("产量与能耗", 2, 5),
            // 4. 工艺设计
            CategoryDef("物料平衡", 3, 1),
            CategoryDef("气体量与风量", 3, 2),
            CategoryDef("风机计算", 3, 3),
            CategoryDef("收尘器", 3, 4),
            CategoryDef("气力输送", 3, 5),
            CategoryDef("管道与烟囱", 3, 6),
            // 5. 质量控制
            CategoryDef("细度与比表面积", 4, 1),
            CategoryDef("强度预测", 4, 2),
            CategoryDef("SO3与凝结时间", 4, 3),
            CategoryDef("统计过程控制", 4, 4),
            // 6. 电气与自动化
            CategoryDef("电机计算", 5, 1),
            CategoryDef("变压器", 5, 2),
            CategoryDef("电缆选型", 5, 3),
            CategoryDef("变频器", 5, 4),
            // 7. 力学与结构
            CategoryDef("材料力学", 6, 1),
            CategoryDef("流体力学", 6, 2),
            CategoryDef("筒仓储库", 6, 3),
            // 8. 经济指标
            CategoryDef("能耗指标", 7, 1),
            CategoryDef("成本计算", 7, 2),
            CategoryDef("产能指标", 7, 3),
        )

        // Keys 0..7 hold level-one ids; sub-category ids are stored at 100 plus their list
        // position, 100..133 for the 34 entries, so the two key ranges cannot overlap.
        val categoryIds = mutableMapOf<Int, Int>() // index -> dbId
        // 一级与二级分类的数据库ID
        categoryIds.putAll(level1Ids)

        // (一级分类下标, 该一级下第几个子分类) -> 子分类ID
        val subCategoryIds = mutableMapOf<Pair<Int, Int>, Int>()

        // Counts the children each parent has received so far; the value read before the increment
        // is the zero-based position of the current child under its parent.
        val counterForChild = mutableMapOf<Int, Int>()
        // An entry with a null parentIndex would be skipped entirely, but every entry above has
        // one; sortOrder comes from the definition, not from the running counter.
        categoryDefs.forEachIndexed { index, def ->
            if (def.parentIndex != null) {
                // Example: "窑系统热平衡" is the first entry with parentIndex 1, so count is 0 and it is
                // stored under (1, 0); "煤质分析" is the fourth entry with parentIndex 0, giving (0,
                // 3).
                val count = counterForChild.getOrDefault(def.parentIndex, 0)
                counterForChild[def.parentIndex] = count + 1
                val entity = CategoryEntity(
                    name = def.name,
                    parentId = level1Ids[def.parentIndex],
                    sortOrder = def.sortOrder
                )
                // parentId comes from level1Ids, so the level-one inserts must finish first; a
                // parentIndex outside 0..7 would yield a null parentId rather than an error.
                val id = categoryDao.insert(entity).toInt()
                categoryIds[index + 100] = id // 用100+index作为key，避免冲突
                // The pair key depends on list order within each parent, so reordering or
                // inserting entries in categoryDefs shifts every later subCatId lookup for that
                // parent.
                subCategoryIds[def.parentIndex to count] = categoryIds[index + 100]!!
            }
        }

        // Every formula definition below resolves its category through this lookup; a pair with no
        // entry makes the !! throw a NullPointerException.
        fun subCatId(parentIndex: Int, childIndex: Int): Int = subCategoryIds[parentIndex to childIndex]!!

        // 窑系统热平衡下的收入项与支出项
        categoryDao.insert(CategoryEntity(name = "收入项", parentId = subCatId(1, 0), sortOrder = 1))
        // Together with the previous insert, this forms a third level under subCatId(1, 0),
        // ordered 1 and 2; their ids are not kept, so no formula here is attached to them.
        categoryDao.insert(CategoryEntity(name = "支出项", parentId = subCatId(1, 0), sortOrder = 2))

        // Only the first four sub-categories of the first top-level group, (0, 0) through (0, 3),
        // receive formulas here. Each expression string uses the same names as the variables
        // listed beside it, such as CaO_t, CaO_s and CaO_c.
        val formulaDefs = listOf(
            // ===== 生料配比计算 =====
            FormulaDef(subCatId(0, 0), "石灰石配比计算",
                "(CaO_t-CaO_c)/(CaO_s-CaO_c)*100",
                "根据目标CaO含量计算石灰石与校正原料的配比。",
                "CaO_t：目标CaO含量(%) CaO_s：石灰石CaO含量(%) CaO_c：校正原料CaO含量(%)", "%",
                listOf(
                    VariableDef("CaO_t", "目标CaO", "%", description = "目标氧化钙质量分数"),
                    VariableDef("CaO_s", "石灰石CaO", "%", description = "石灰石中氧化钙含量"),
                    VariableDef("CaO_c", "校正原料CaO", "%", description = "校正原料中氧化钙含量")
                )
            ),
            FormulaDef(subCatId(0, 0), "硅率校正计算",
                "(SM_t*(CaO_s-1.65*Al2O3_s-0.35*Fe2O3_s)-SiO2_s)/(SiO2_c-SM_t*CaO_c+SM_t*1.65*Al2O3_c+SM_t*0.35*Fe2O3_c)*100",
                "根据目标硅率SM调整硅质校正原料的掺量。",
                "SM_t：目标硅率 CaO_s、SiO2_s、Al2O3_s、Fe2O3_s：石灰石各成分(%) SiO2_c、CaO_c、Al2O3_c、Fe2O3_c：校正原料各成分(%)", "%",
                listOf(
                    VariableDef("SM_t", "目标硅率", description = "目标硅率值"),
                    VariableDef("CaO_s", "石灰石CaO", "%", description = "石灰石氧化钙"),
                    VariableDef("SiO2_s", "石灰石SiO2", "%", description = "石灰石二氧化硅"),
                    VariableDef("Al2O3_s", "石灰石Al2O3", "%", description = "石灰石三氧化二铝"),
                    VariableDef("Fe2O3_s", "石灰石Fe2O3", "%", description = "石灰石三氧化二铁"),
                    VariableDef("SiO2_c", "校正料SiO2", "%", description = "校正原料二氧化硅"),
                    VariableDef("CaO_c", "校正料CaO", "%", description = "校正原料氧化钙"),
                    VariableDef("Al2O3_c", "校正料Al2O3", "%", description = "校正原料三氧化二铝"),
                    VariableDef("Fe2O3_c", "校正料Fe2O3", "%", description = "校正原料三氧化二铁")
                )
            ),
            FormulaDef(subCatId(0, 0), "铁质校正计算",
                "(IM_t*(SiO2_s-1.65*Al2O3_s)-Fe2O3_s)/(Fe2O3_c-IM_t*SiO2_c+IM_t*1.65*Al2O3_c)*100",
                "根据目标铝率IM调整铁质校正原料掺量。",
                "IM_t：目标铝率 SiO2_s、Al2O3_s、Fe2O3_s：生料中各成分(%) Fe2O3_c、SiO2_c、Al2O3_c：校正原料各成分(%)", "%",
                listOf(
                    VariableDef("IM_t", "目标铝率", description = "目标铝率值"),
                    VariableDef("SiO2_s", "生料SiO2", "%", description = "生料二氧化硅"),
                    VariableDef("Al2O3_s", "生料Al2O3", "%", description = "生料三氧化二铝"),
                    VariableDef("Fe2O3_s", "生料Fe2O3", "%", description = "生料三氧化二铁"),
                    VariableDef("Fe2O3_c", "校正料Fe2O3", "%", description = "校正原料三氧化二铁"),
                    VariableDef("SiO2_c", "校正料SiO2", "%", description = "校正原料二氧化硅"),
                    VariableDef("Al2O3_c", "校正料Al2O3", "%", description = "校正原料三氧化二铝")
                )
            ),
            FormulaDef(subCatId(0, 0), "三率值反算配比",
                "LS/(100-LS)*100",
                "在已知三率值目标下，测算石灰石配比。LS为目标石灰石配比(%)。",
                "LS：石灰石配比(%)", "%",
                listOf(
                    VariableDef("LS", "石灰石配比", "%", description = "石灰石在生料中的质量百分比")
                )
            ),

            // ===== 熟料率值计算 =====
            FormulaDef(subCatId(0, 1), "石灰饱和系数KH",
                "(CaO-1.65*Al2O3-0.35*Fe2O3)/(2.8*SiO2)",
                "计算熟料石灰饱和系数KH，反映CaO被SiO2饱和的程度。",
                "CaO：熟料中氧化钙含量(%) SiO2：二氧化硅含量(%) Al2O3：三氧化二铝含量(%) Fe2O3：三氧化二铁含量(%)", "无量纲",
                listOf(
                    VariableDef("CaO", "CaO含量", "%", description = "氧化钙质量分数"),
                    VariableDef("SiO2", "SiO2含量", "%", description = "二氧化硅质量分数"),
                    VariableDef("Al2O3", "Al2O3含量", "%", description = "三氧化二铝质量分数"),
                    VariableDef("Fe2O3", "Fe2O3含量", "%", description = "三氧化二铁质量分数")
                )
            ),
            FormulaDef(subCatId(0, 1), "硅率SM",
                "SiO2/(Al2O3+Fe2O3)",
                "计算熟料硅率SM（硅酸率），反映熟料中硅酸盐矿物与熔剂矿物的比例。",
                "SiO2：二氧化硅含量(%) Al2O3：三氧化二铝含量(%) Fe2O3：三氧化二铁含量(%)", "无量纲",
                listOf(
                    VariableDef("SiO2", "SiO2含量", "%", description = "二氧化硅质量分数"),
                    VariableDef("Al2O3", "Al2O3含量", "%", description = "三氧化二铝质量分数"),
                    VariableDef("Fe2O3", "Fe2O3含量", "%", description = "三氧化二铁质量分数")
                )
            ),
            FormulaDef(subCatId(0, 1), "铝率IM",
                "Al2O3/Fe2O3",
                "计算熟料铝率IM（铁率），反映熔剂矿物中C3A/C4AF的比例。",
                "Al2O3：三氧化二铝含量(%) Fe2O3：三氧化二铁含量(%)", "无量纲",
                listOf(
                    VariableDef("Al2O3", "Al2O3含量", "%", description = "三氧化二铝质量分数"),
                    VariableDef("Fe2O3", "Fe2O3含量", "%", description = "三氧化二铁质量分数")
                )
            ),
            FormulaDef(subCatId(0, 1), "水硬率HM",
                "CaO/(SiO2+Al2O3+Fe2O3)",
                "计算熟料水硬率HM，反映熟料的水硬活性。",
                "CaO：氧化钙含量(%) SiO2：二氧化硅含量(%) Al2O3：三氧化二铝含量(%) Fe2O3：三氧化二铁含量(%)", "无量纲",
                listOf(
                    VariableDef("CaO", "CaO含量", "%", description = "氧化钙质量分数"),
                    VariableDef("SiO2", "SiO2含量", "%", description = "二氧化硅质量分数"),
                    VariableDef("Al2O3", "Al2O3含量", "%", description = "三氧化二铝质量分数"),
                    VariableDef("Fe2O3", "Fe2O3含量", "%", description = "三氧化二铁质量分数")
                )
            ),

            // ===== 化学成分换算 =====
            FormulaDef(subCatId(0, 2), "烧失量基换算为灼烧基",
                "C/(100-LOI)*100",
                "将分析基成分换算为灼烧基（扣除烧失量后）成分。",
                "C：分析基某成分含量(%) LOI：烧失量(%)", "%",
                listOf(
                    VariableDef("C", "分析基成分", "%", description = "分析基下的成分质量分数"),
                    VariableDef("LOI", "烧失量", "%", description = "烧失量百分数")
                )
            ),
            FormulaDef(subCatId(0, 2), "干基与湿基换算",
                "C_d*(100-M)/100",
                "将干基成分换算为湿基（考虑水分）。",
                "C_d：干基成分含量(%) M：水分(%)", "%",
                listOf(
                    VariableDef("C_d", "干基成分", "%", description = "干基下的成分质量分数"),
                    VariableDef("M", "水分", "%", description = "物料水分百分数")
                )
            ),
            FormulaDef(subCatId(0, 2), "灼烧基换算为分析基",
                "C_c*(100-LOI)/100",
                "将灼烧基成分还原为分析基成分。",
                "C_c：灼烧基成分含量(%) LOI：烧失量(%)", "%",
                listOf(
                    VariableDef("C_c", "灼烧基成分", "%", description = "灼烧基下的成分质量分数"),
                    VariableDef("LOI", "烧失量", "%", description = "烧失量百分数")
                )
            ),

            // ===== 煤质分析 =====
            FormulaDef(subCatId(0, 3), "低位发热量（门捷列夫公式）",
                "339*C+1030*H-109*(O-S)-25*M",
                "利用门捷列夫经验公式计算煤的低位发热量。",
                "C：碳含量(%) H：氢含量(%) O：氧含量(%) S：硫含量(%) M：水分(%)", "kJ/kg",
                listOf(
                    VariableDef("C", "碳C", "%", description = "碳元素含量"),
                    VariableDef("H", "氢H", "%", description = "氢元素含量"),
                    VariableDef("O", "氧O", "%", description = "氧元素含量"),
                    VariableDef("S", "硫S", "%", description = "硫元素含量"),
                    VariableDef("M", "水分M", "%", description = "全水分")
                )
            ),
            FormulaDef(subCatId(0, 3), "高位发热量",
                "Q_net+25*M+226*H",
                "由低位发热量计算高位发热量。",
                "Q_net：低位发热量(kJ/kg) M：水分(%) H：氢含量(%)", "kJ/kg",
                listOf(
                    VariableDef("Q_net", "低位发热量", "kJ/kg", description = "低位发热量值"),
                    VariableDef("M", "水分", "%", description = "煤中水分"),
                    VariableDef("H", "氢含量", "%", description = "煤中氢含量")
                )
            ),
        )

        // 批量插入公式
        formulaDefs.forEach { def ->
            val formulaEntity = FormulaEntity(
                categoryId = def.categoryId,
                name = def.name,
                expression = def.expression,
                description = def.description,
                symbolDescription = def.symbolDescription,
                unit = def.unit,
                createdAt = now,
                updatedAt = now
            )
            // The formula row is inserted before its variables because the returned id becomes
            // formulaId on each variable row.
            val formulaId = formulaDao.insert(formulaEntity).toInt()

            // Variable sortOrder follows list position starting at 1, so the stored order matches
            // the order written in each VariableDef list.
            val varEntities = def.variables.mapIndexed { index, v ->
                FormulaVariableEntity(
                    formulaId = formulaId,
                    name = v.name,
                    displayName = v.displayName,
                    unit = v.unit,
                    defaultValue = v.defaultVal,
                    description = v.description,
                    sortOrder = index + 1
                )
            }
            // One batch insert per formula, issued right after that formula so every variable row
            // refers to an existing formula id.
            variableDao.insertAll(varEntities)
        }

        // 煤灰相关公式附加到煤质分析分类
        addAdditionalFormulas(formulaDao, variableDao, subCatId(0, 3), now)
    }

    /**
     * Appends two coal-ash formulas to the given category unless one named "煤灰化学成分" already
     * exists; within this object it is called only from initialize, with the coal analysis id
     * subCatId(0, 3).
     */
    private suspend fun addAdditionalFormulas(
        formulaDao: FormulaDao,
        varDao: FormulaVariableDao,
        coalCatId: Int,
        now: Long
    ) {
        // 先查存在的公式
        val all = formulaDao.getAll()
        // Reads every formula and keeps only the names; the guard checks one name, so if "煤灰化学成分"
        // exists both extras are skipped, and if only "煤灰产率" exists both are inserted.
        val existingNames = all.map { it.name }.toSet()

        // During a fresh initialize run, the set holds only the thirteen names just seeded, so
        // this check passes and the extras are added.
        if (existingNames.contains("煤灰化学成分")) {
            return
        }

        // These variables omit description and store the empty-string default; Q_ash is the only
        // variable seeded here with a defaultVal, 8100.0, while all others store null.
        val extraDefs = listOf(
            FormulaDef(coalCatId, "煤灰化学成分",
                "SiO2_a+Al2O3_a+Fe2O3_a+CaO_a+MgO_a+SO3_a",
                "煤灰主要成分总量计算。",
                "SiO2_a,Al2O3_a,Fe2O3_a,CaO_a,MgO_a,SO3_a：煤灰各成分(%)", "%",
                listOf(
                    VariableDef("SiO2_a", "SiO2", "%"),
                    VariableDef("Al2O3_a", "Al2O3", "%"),
                    VariableDef("Fe2O3_a", "Fe2O3", "%"),
                    VariableDef("CaO_a", "CaO", "%"),
                    VariableDef("MgO_a", "MgO", "%"),
                    VariableDef("SO3_a", "SO3", "%")
                )
            ),
            FormulaDef(coalCatId, "煤灰产率",
                "A_ar*Q_net/Q_ash",
                "计算煤灰产率，用于熟料成分计算。",
                "A_ar：收到基灰分(%) Q_net：低位发热量(kJ/kg) Q_ash：灰分发热量常数", "kg/kg",
                listOf(
                    VariableDef("A_ar", "收到基灰分", "%"),
                    VariableDef("Q_net", "低位发热量", "kJ/kg"),
                    VariableDef("Q_ash", "灰分发热量常数", "kJ/kg", 8100.0)
                )
            )
        )

        // Follows the same conversion as the main formula loop: the formula row first, then its
        // variables keyed by the returned id, using the shared timestamp.
        extraDefs.forEach { def ->
            val formulaEntity = FormulaEntity(
                categoryId = def.categoryId,
                name = def.name,
                expression = def.expression,
                description = def.description,
                symbolDescription = def.symbolDescription,
                unit = def.unit,
                createdAt = now,
                updatedAt = now
            )
            val formulaId = formulaDao.insert(formulaEntity).toInt()

            val varEntities = def.variables.mapIndexed { index, v ->
                FormulaVariableEntity(
                    formulaId = formulaId,
                    name = v.name,
                    displayName = v.displayName,
                    unit = v.unit,
                    defaultValue = v.defaultVal,
                    description = v.description,
                    sortOrder = index + 1
                )
            }
            varDao.insertAll(varEntities)
        }
    }

    /**
     * Template for a sub-category; parentIndex is a position in level1Names, not a database id,
     * and sortOrder defaults to 1.
     */
    data class CategoryDef(val name: String, val parentIndex: Int? = null, val sortOrder: Int = 1)

    /**
     * Template for one formula; categoryId is already a database id resolved through subCatId, and
     * unit is stored exactly as given, including "无量纲" for ratios.
     */
    data class FormulaDef(
        val categoryId: Int, val name: String, val expression: String,
        val description: String, val symbolDescription: String, val unit: String,
        val variables: List<VariableDef>
    )

    /**
     * Template for one input variable; unit and description default to empty strings and
     * defaultVal to null, each copied unchanged into FormulaVariableEntity.
     */
    data class VariableDef(
        val name: String, val displayName: String,
        val unit: String = "", val defaultVal: Double? = null, val description: String = ""
    )
}

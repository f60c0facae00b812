package cn.altevel.ui.main

import cn.altevel.data.db.FormulaEntity
import cn.altevel.data.db.FormulaVariableEntity

/**
 * 读取公式对应的变量列表。
 */
internal suspend fun loadFormulaVariables(model: MainViewModel, formula: FormulaEntity): List<FormulaVariableEntity>
    = model.varDao.getByFormulaId(formula.id)

/*
 * Persists the latest calculation of a formula as one history record through the view model's
 * resultDao.
 */
package cn.altevel.ui.main

import cn.altevel.data.db.CalculationResultEntity
import cn.altevel.data.db.FormulaEntity

/**
 * lastResult and noteText are read from the view model when this runs, so both must be set before
 * the call. formula.id links the record to its formula.
 */
suspend fun MainViewModel.saveResult(formula: FormulaEntity, values: Map<String, Double>) {
    // Nothing is stored when lastResult is null, because the elvis return exits before insert;
    // values are saved as Gson JSON.
    resultDao.insert(
        CalculationResultEntity(
            formulaId = formula.id,
            inputJson = gson.toJson(values),
            result = lastResult ?: return,
            note = noteText,
            createdAt = System.currentTimeMillis()
        )
    )
}

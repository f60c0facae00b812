/*
 * Room DAO for saved calculation results: insert returns the new row id, and per-formula lookups
 * list newest first by createdAt.
 */
package cn.altevel.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CalculationResultDao {
    @Insert
    suspend fun insert(result: CalculationResultEntity): Long

    @Query("SELECT * FROM CalculationResults WHERE formulaId = :formulaId ORDER BY createdAt DESC")
    suspend fun getByFormulaId(formulaId: Int): List<CalculationResultEntity>

    /**
     * Deleting an absent id changes nothing.
     */
    @Query("DELETE FROM CalculationResults WHERE id = :id")
    suspend fun deleteById(id: Int)

    @Delete
    suspend fun delete(result: CalculationResultEntity)
}

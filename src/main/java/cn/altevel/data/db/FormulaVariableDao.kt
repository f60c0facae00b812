/*
 * Reads and writes formula variable rows, either for one formula at a time or for the whole table.
 */
package cn.altevel.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FormulaVariableDao {
    /**
     * With REPLACE, a row whose id already exists is overwritten, while id 0 gets a new id, which
     * is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(variable: FormulaVariableEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(variables: List<FormulaVariableEntity>)

    /**
     * Returns an empty list when the formula has no variables.
     */
    @Query("SELECT * FROM formula_variables WHERE formulaId = :formulaId ORDER BY sortOrder ASC")
    suspend fun getByFormulaId(formulaId: Int): List<FormulaVariableEntity>

    @Query("DELETE FROM formula_variables WHERE formulaId = :formulaId")
    suspend fun deleteByFormulaId(formulaId: Int)

    @Delete
    suspend fun delete(variable: FormulaVariableEntity)

    @Query("SELECT * FROM formula_variables")
    suspend fun getAll(): List<FormulaVariableEntity>
}

/*
 * Room DAO for Formulas: create, update and delete by entity or id, plus lists; getAll orders by
 * most recent update, while category and search results use sortOrder then name.
 */
package cn.altevel.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface FormulaDao {
    @Insert
    suspend fun insert(formula: FormulaEntity): Long

    @Update
    suspend fun update(formula: FormulaEntity)

    @Delete
    suspend fun delete(formula: FormulaEntity)

    @Query("DELETE FROM Formulas WHERE id = :id")
    suspend fun deleteById(id: Int)

    /**
     * Descending updatedAt puts the latest edit first, e.g. 200 before 150.
     */
    @Query("SELECT * FROM Formulas ORDER BY updatedAt DESC")
    suspend fun getAll(): List<FormulaEntity>

    @Query("SELECT * FROM Formulas WHERE categoryId = :categoryId ORDER BY sortOrder ASC, name ASC")
    suspend fun getByCategoryId(categoryId: Int): List<FormulaEntity>

    @Query("SELECT * FROM Formulas WHERE id = :id")
    suspend fun getById(id: Int): FormulaEntity?

    @Query("SELECT * FROM Formulas WHERE name LIKE '%' || :keyword || '%' ORDER BY sortOrder ASC, name ASC")
    suspend fun search(keyword: String): List<FormulaEntity>

    /**
     * Counts only formulas whose categoryId equals the argument, not those in child categories.
     */
    @Query("SELECT COUNT(*) FROM Formulas WHERE categoryId = :categoryId")
    suspend fun countByCategoryId(categoryId: Int): Int
}

/*
 * Room DAO for a category tree where a null parentId marks roots; listings sort by sortOrder then
 * name, and max-sortOrder queries help place new siblings.
 */
package cn.altevel.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface CategoryDao {
    @Insert
    suspend fun insert(category: CategoryEntity): Long

    @Update
    suspend fun update(category: CategoryEntity)

    @Delete
    suspend fun delete(category: CategoryEntity)

    @Query("SELECT * FROM Categories ORDER BY sortOrder ASC, name ASC")
    suspend fun getAll(): List<CategoryEntity>

    @Query("SELECT * FROM Categories WHERE parentId IS NULL ORDER BY sortOrder ASC, name ASC")
    suspend fun getRootCategories(): List<CategoryEntity>

    /**
     * Roots never match here, because comparing NULL with = is never true in SQL.
     */
    @Query("SELECT * FROM Categories WHERE parentId = :parentId ORDER BY sortOrder ASC, name ASC")
    suspend fun getByParentId(parentId: Int): List<CategoryEntity>

    @Query("SELECT * FROM Categories WHERE id = :id")
    suspend fun getById(id: Int): CategoryEntity?

    @Query("DELETE FROM Categories WHERE id = :id")
    suspend fun deleteById(id: Int)

    /**
     * True when at least one category names id as its parent; only direct children count.
     */
    @Query("SELECT COUNT(*) > 0 FROM Categories WHERE parentId = :id")
    suspend fun hasChildren(id: Int): Boolean

    /** 取同级最大 sortOrder */
    @Query("SELECT COALESCE(MAX(sortOrder), -1) FROM Categories WHERE parentId IS NULL")
    suspend fun getMaxRootSortOrder(): Int

    /**
     * COALESCE returns -1 when the parent has no children, so max + 1 gives 0 for a first child;
     * with children at 0 and 3 it returns 3.
     */
    @Query("SELECT COALESCE(MAX(sortOrder), -1) FROM Categories WHERE parentId = :parentId")
    suspend fun getMaxSortOrder(parentId: Int): Int
}

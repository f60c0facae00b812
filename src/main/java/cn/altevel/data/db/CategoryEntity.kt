/*
 * A named category node; a null parentId makes it a root, and sortOrder orders it among siblings.
 */
package cn.altevel.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "Categories",
    indices = [Index("parentId")]
)
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val name: String,
    val parentId: Int? = null,
    val sortOrder: Int = 0
)

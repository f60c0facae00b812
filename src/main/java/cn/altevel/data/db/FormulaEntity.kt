/*
 * Defines the Room table of formulas, each row tied to one category by categoryId and holding its
 * expression, display texts, order, visibility flag and optional password hash.
 */
package cn.altevel.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a category also deletes its formulas through this cascading foreign key; the categoryId
 * index serves that check and lookups by category.
 */
@Entity(
    tableName = "formulas",
    foreignKeys = [
        ForeignKey(
            entity = CategoryEntity::class,
            parentColumns = ["id"],
            childColumns = ["categoryId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("categoryId")]
)
data class FormulaEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val categoryId: Int,
    val name: String,
    val resultName: String = "",
    val expression: String,
    val formulaType: Int = 0,
    val lookupData: String = "",
    val description: String = "",
    val symbolDescription: String = "",
    val unit: String = "",
    /** Order within the category (FormulaDao lists by sortOrder, then name); added in version 4. */
    val sortOrder: Int = 0,
    val isHidden: Boolean = false,
    val passwordHash: String? = null,
    val createdAt: Long = 0,
    val updatedAt: Long = 0
)

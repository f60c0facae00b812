/*
 * Defines the Room table of a formula's input variables, linking each row to a formula by
 * formulaId with a name, label, unit, optional default and order.
 */
package cn.altevel.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a formula also deletes its variables through this cascade; formulaId is indexed for it.
 */
@Entity(
    tableName = "formula_variables",
    foreignKeys = [
        ForeignKey(
            entity = FormulaEntity::class,
            parentColumns = ["id"],
            childColumns = ["formulaId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("formulaId")]
)
data class FormulaVariableEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val formulaId: Int,
    val name: String,          // variable name in formula (e.g. "a")
    val displayName: String = "",  // user-friendly name (e.g. "球体半径")
    val unit: String = "",     // unit (e.g. "m", "kg")
    val defaultValue: Double? = null,
    val description: String = "",
    val sortOrder: Int = 0
)

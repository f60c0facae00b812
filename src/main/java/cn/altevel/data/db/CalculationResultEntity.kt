/*
 * One saved calculation for a formula; deleting the parent Formulas row cascades to its results,
 * and the formulaId index serves per-formula lookups.
 */
package cn.altevel.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "CalculationResults",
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
data class CalculationResultEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val formulaId: Int,
    val inputJson: String = "",
    val result: Double = 0.0,
    val note: String = "",
    val createdAt: Long = 0
)

/*
 * Declares the Room schema of four tables at version 4 and opens it either as a cached singleton
 * on formula_manager.db or as an uncached instance on any given path. Both builders register the
 * same three one-step migrations, so a version 1, 2 or 3 file upgrades in place by adding columns;
 * an upgrade with no registered path recreates the tables empty instead.
 */
package cn.altevel.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [CategoryEntity::class, FormulaEntity::class, FormulaVariableEntity::class, CalculationResultEntity::class],
    version = 4,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun categoryDao(): CategoryDao
    abstract fun formulaDao(): FormulaDao
    abstract fun formulaVariableDao(): FormulaVariableDao
    abstract fun calculationResultDao(): CalculationResultDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /** v1 → v2: add resultName column to Formulas */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The default fills existing rows with empty text, so NOT NULL holds without
                // rewriting data.
                db.execSQL("ALTER TABLE Formulas ADD COLUMN resultName TEXT NOT NULL DEFAULT ''")
            }
        }

        /** v2 → v3: add formulaType and lookupData columns to Formulas */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Defaults of 0 and empty text fill every existing row, keeping both NOT NULL
                // columns valid.
                db.execSQL("ALTER TABLE Formulas ADD COLUMN formulaType INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE Formulas ADD COLUMN lookupData TEXT NOT NULL DEFAULT ''")
            }
        }

        /** v3 → v4: add sortOrder column to Formulas (FormulaDao orders by it) */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing formulas get order 0, so they keep listing by name.
                db.execSQL("ALTER TABLE Formulas ADD COLUMN sortOrder INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** 获取数据库单例（默认路径） */
        fun getInstance(context: Context): AppDatabase {
            // The second INSTANCE check inside synchronized stops two threads that both saw null
            // from building two databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "formula_manager.db"
                )
                    .fallbackToDestructiveMigration()
                    .addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_2_3)
                    .addMigrations(MIGRATION_3_4)
                    .build().also { INSTANCE = it }
            }
        }

        /** 按指定路径打开数据库，不存储到 INSTANCE 中 */
        fun getInstanceWithPath(context: Context, dbPath: String): AppDatabase {
            // Each call builds a new database object that getInstance and clearInstance never see;
            // nothing here closes it.
            return Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                dbPath
            )
                .fallbackToDestructiveMigration()
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .build()
        }

        /** 清除缓存的单例 */
        fun clearInstance() {
            // Only drops the reference without closing it; the next getInstance builds a fresh
            // instance.
            INSTANCE = null
        }
    }
}

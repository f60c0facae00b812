/*
 * Holds one process-wide AppDatabase reference; reading database before initialize or the setter
 * assigns one throws IllegalStateException.
 */
package cn.altevel

import cn.altevel.data.db.AppDatabase

/**
 * 仓库类 - 持有数据库引用
 */
object FormulasRepository {
    @Volatile
    private var appDatabase: AppDatabase? = null

    fun initialize(db: AppDatabase) {
        appDatabase = db
    }

    var database: AppDatabase
        get() = appDatabase ?: throw IllegalStateException("Database not initialized")
        set(value) { appDatabase = value }
}

/*
 * Keeps several dataset files in an app-private "databases" folder, while the app's database
 * always runs on one working file at getDatabasePath("formula_manager.db"). A ".current" marker
 * file in that folder names the dataset the working file belongs to. switchTo saves the working
 * copy back to the previous dataset's file, copies the chosen dataset and its -wal/-shm files over
 * the working file, and reopens the shared AppDatabase instance. initialize must run first,
 * because every folder-based method goes through getDatasetsDir, which throws until then. Files
 * without Room metadata are moved to the current table layout before the database opens them.
 */
package cn.altevel.service

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import cn.altevel.FormulasRepository
import cn.altevel.data.db.AppDatabase
import cn.altevel.data.seed.DbInitializer
import cn.altevel.data.seed.Gbt26281Initializer
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared state lives in datasetsDir and in the cached AppDatabase instance. switchTo,
 * exportCurrentDatabase and ensureDefaultDb (when "default" is current) close and clear that
 * instance, so an instance held across these calls must not be reused.
 */
object DatabaseManager {
    /**
     * The marker file's name starts with a dot, so its extension is "current", not "db", and
     * listDatabases never lists it.
     */
    private const val CURRENT_DB_FILE = ".current"
    private const val DB_EXT = ".db"
    /**
     * Null until initialize runs; getDatasetsDir turns the null into an IllegalStateException.
     */
    private var datasetsDir: File? = null

    fun initialize(context: Context) {
        // Remove a database at the default location that was not created by Room.
        try {
            val workingFile = context.getDatabasePath("formula_manager.db")
            if (workingFile.exists()) {
                // The file is opened read-only, so the check itself writes nothing. An existing
                // file with no room_master_table, including an empty one, counts as not created by
                // Room.
                SQLiteDatabase.openDatabase(workingFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    val c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='room_master_table'", null)
                    c.moveToFirst()
                    val isRoom = c.getInt(0) > 0
                    c.close()
                    if (!isRoom) {
                        // The -wal and -shm files go too, so no side files of the removed database
                        // stay at the working path. ensureDefaultDb then finds no working file and
                        // seeds it again.
                        workingFile.delete()
                        File(workingFile.absolutePath + "-wal").delete()
                        File(workingFile.absolutePath + "-shm").delete()
                    }
                }
            }
        } catch (_: Exception) {}

        // The dataset folder sits under filesDir, apart from the directory getDatabasePath uses,
        // so the working file is never listed as a dataset.
        val dir = File(context.filesDir, "databases")
        dir.mkdirs()
        datasetsDir = dir
    }

    fun getDatasetsDir(): File = datasetsDir ?: throw IllegalStateException("DatabaseManager not initialized")

    fun getFolderPath(): String = getDatasetsDir().absolutePath

    /**
     * Only files with the exact extension "db" count; side files have "db-wal" or "db-shm". For
     * example, a.db, a.db-wal and .current give ["a"]. A null from listFiles gives an empty list.
     */
    fun listDatabases(): List<String> {
        return getDatasetsDir().listFiles()
            ?.filter { it.extension == "db" }
            ?.map { it.nameWithoutExtension }
            ?.sorted()
            ?: emptyList()
    }

    /**
     * Returns "default" when the marker is missing or unreadable, or when initialize has not run,
     * because that exception is caught here. trim drops a trailing newline from a hand-edited
     * marker.
     */
    fun getCurrentDbName(): String {
        return try {
            val f = File(getDatasetsDir(), CURRENT_DB_FILE)
            if (f.exists()) f.readText().trim() else "default"
        } catch (_: Exception) { "default" }
    }

    /**
     * Write errors are ignored, so switchTo carries on with the file copies even if the marker
     * still names the old dataset.
     */
    private fun setCurrentDbName(name: String) {
        try {
            File(getDatasetsDir(), CURRENT_DB_FILE).writeText(name)
        } catch (_: Exception) {}
    }

    /**
     * Runs in a fixed order: seed the working file, run DbInitializer on it, copy it to default.db
     * if "default" is current, then make sure the current dataset's file exists.
     */
    suspend fun ensureDefaultDb(context: Context) {
        seedDefaultFromAssetIfNeeded(context)

        // Run the initializer against the active database.
        val currentDb = AppDatabase.getInstance(context)
        withContext(Dispatchers.IO) {
            DbInitializer.initialize(currentDb)
        }

        // Copy the working database into the datasets folder as default.db. While another dataset
        // is current the working database holds that one, and default.db is left as it is.
        val currentName = getCurrentDbName()
        val defaultPath = context.getDatabasePath("formula_manager.db")
        // Only while "default" is current does the working file hold default's data. Otherwise the
        // copy would overwrite default.db with another dataset.
        if (defaultPath.exists() && currentName == "default") {
            val datasetsPath = File(getDatasetsDir(), "default.db")
            try {
                // The database is closed before copying, and -wal/-shm are copied too, so
                // default.db holds everything written so far. default.db is overwritten at every
                // start with "default" current.
                currentDb.close()
                defaultPath.copyTo(datasetsPath, overwrite = true)
                listOf("-wal", "-shm").forEach { ext ->
                    val src = File(defaultPath.absolutePath + ext)
                    if (src.exists()) {
                        src.copyTo(File(datasetsPath.absolutePath + ext), overwrite = true)
                    }
                }
            } catch (_: Exception) {}
            // The instance is cleared even if the copy failed, so the next getInstance builds a
            // new instance instead of returning the one closed above.
            AppDatabase.clearInstance()
        }
        // For example, with "lab" current this is datasets/lab.db.
        val currentPath = File(getDatasetsDir(), "$currentName$DB_EXT")
        // If the current database file is missing, start it from a copy of default.db.
        if (!currentPath.exists()) {
            val defaultPath = File(getDatasetsDir(), "default.db")
            if (defaultPath.exists()) {
                // Reached only when the file is missing, so overwrite=false never clashes. Only
                // the main default.db file is copied. If default.db is also missing, nothing is
                // created.
                defaultPath.copyTo(currentPath, overwrite = false)
            }
        }
    }

    /**
     * Does nothing once the working file exists, so a seeded or edited database is never replaced.
     * If the asset cannot be read, only a warning is logged. ensureDefaultDb then relies on
     * DbInitializer for the content.
     */
    private suspend fun seedDefaultFromAssetIfNeeded(context: Context) {
        withContext(Dispatchers.IO) {
            val defaultPath = context.getDatabasePath("formula_manager.db")
            if (defaultPath.exists()) return@withContext
            try {
                context.assets.open("databases/cement_formula_zh.room.db").use { input ->
                    defaultPath.parentFile?.mkdirs()
                    defaultPath.outputStream().use { output -> input.copyTo(output) }
                }
                Log.i("AlteVel", "default database seeded from bundled asset")
            } catch (e: Exception) {
                Log.w("AlteVel", "bundled seed unavailable, fallback to DbInitializer", e)
            }
        }
    }

    /**
     * Takes a filesystem path, not a Uri string. It strips the extension and then a ".room"
     * suffix, so "cement.room.db" becomes "cement". If cement.db already exists, it tries
     * cement_2.db, cement_3.db and so on. Returns the new dataset name, or null if the source is
     * missing. Only the main file is copied, and copy errors reach the caller.
     */
    fun importFromUri(context: Context, srcPath: String): String? {
        val src = File(srcPath)
        if (!src.exists()) return null
        val name = src.nameWithoutExtension.removeSuffix(".room")
        var target = File(getDatasetsDir(), name + DB_EXT)
        if (target.exists()) {
            var counter = 2
            while (File(getDatasetsDir(), "${name}_${counter}$DB_EXT").exists()) counter++
            target = File(getDatasetsDir(), "${name}_${counter}$DB_EXT")
        }
        src.copyTo(target, overwrite = false)
        return target.nameWithoutExtension
    }

    /**
     * Returns silently if the dataset file does not exist. Otherwise the marker is written before
     * any file is copied.
     */
    suspend fun switchTo(context: Context, name: String) {
        val source = File(getDatasetsDir(), "$name$DB_EXT")
        if (!source.exists()) return
        // Read before the marker changes, so the working copy is saved to the file of the dataset
        // it came from.
        val previous = getCurrentDbName()
        setCurrentDbName(name)

        val targetPath = context.getDatabasePath("formula_manager.db")

        // Close singleton and clear cached instance
        try { AppDatabase.getInstance(context).close() } catch (_: Exception) {}
        AppDatabase.clearInstance()
        // The working copy holds the edits made to the previous dataset (merges, new formulas),
        // so it is saved back to that dataset's file before being replaced.
        if (previous != name && targetPath.exists()) copyDbFiles(targetPath, File(getDatasetsDir(), "$previous$DB_EXT"))

        // Copy source over the default DB location
        targetPath.delete()
        File(targetPath.absolutePath + "-wal").delete()
        File(targetPath.absolutePath + "-shm").delete()
        source.copyTo(targetPath, overwrite = true)
        for (ext in listOf("-wal", "-shm")) {
            val src = File(source.absolutePath + ext)
            if (src.exists()) src.copyTo(File(targetPath.absolutePath + ext), overwrite = true)
        }
        // Rewrites the copied file only if it lacks Room metadata. Files already set up by Room
        // are left alone.
        prepareDatabaseForRoom(targetPath)

        // The repository gets the new instance, so it stops using the one closed above.
        val db = AppDatabase.getInstance(context)
        FormulasRepository.initialize(db)
    }

    /** Copies a closed database file and its -wal/-shm side files over [dst], dropping stale side files of [dst]. */
    private fun copyDbFiles(src: File, dst: File) {
        try {
            for (ext in listOf("", "-wal", "-shm")) {
                val from = File(src.absolutePath + ext)
                val to = File(dst.absolutePath + ext)
                if (from.exists()) from.copyTo(to, overwrite = true) else to.delete()
            }
        } catch (_: Exception) {}
    }

    /**
     * Returns false if the name is taken or the build fails. Asking the Room open helper for
     * writableDatabase makes it create the file at path. Neither the marker nor the working file
     * changes.
     */
    fun create(context: Context, name: String): Boolean {
        val path = File(getDatasetsDir(), "$name$DB_EXT")
        if (path.exists()) return false
        return try {
            val db = AppDatabase.getInstanceWithPath(context, path.absolutePath)
            db.openHelper.writableDatabase
            db.close()
            true
        } catch (_: Exception) { false }
    }

    /**
     * 创建 GB/T 26281 预制数据库并切换到该数据库。
     * 已存在但没有公式时先删除再重建。
     */
    suspend fun createGbt26281Database(context: Context): Boolean {
        val name = "gbt26281"
        val path = File(getDatasetsDir(), "$name$DB_EXT")
        try {
            if (path.exists()) {
                val existing = AppDatabase.getInstanceWithPath(context, path.absolutePath)
                // finally closes the instance even if the count throws. That exception reaches the
                // catch below, which deletes the dataset files.
                val count = try { existing.formulaDao().getAll().size } finally { existing.close() }
                if (count == 0) {
                    path.delete()
                    File(path.absolutePath + "-wal").delete()
                    File(path.absolutePath + "-shm").delete()
                }
            }
            val db = AppDatabase.getInstanceWithPath(context, path.absolutePath)
            try { Gbt26281Initializer.initialize(db) } finally { db.close() }
        } catch (e: Exception) {
            Log.w("AlteVel", "GB/T 26281 database seed failed", e)
            path.delete()
            File(path.absolutePath + "-wal").delete()
            File(path.absolutePath + "-shm").delete()
            return false
        }
        // The switch saves the working copy to the previously current dataset, then loads gbt26281
        // through the legacy-schema check.
        switchTo(context, name)
        val db = AppDatabase.getInstance(context)
        val formulaIds = Gbt26281Initializer.buildFormulaIdMap(db)
        if (formulaIds.isEmpty()) {
            Log.w("AlteVel", "GB/T 26281 database has no formulas after switch")
            return false
        }
        // Plans already stored under this name are kept, so a rerun never overwrites them.
        if (StepCalcPlanStore.load(context, name).isEmpty()) {
            val plans = Gbt26281Initializer.buildPlans(formulaIds)
            if (plans.isNotEmpty()) StepCalcPlanStore.save(context, name, plans)
        }
        return true
    }

    /**
     * The current dataset cannot be deleted and the call returns silently. Deleting files that are
     * not there does nothing. default.db is rebuilt by ensureDefaultDb only while "default" is
     * current.
     */
    fun delete(name: String) {
        if (name == getCurrentDbName()) return
        val path = File(getDatasetsDir(), "$name$DB_EXT")
        path.delete()
        File(path.absolutePath + "-wal").delete()
        File(path.absolutePath + "-shm").delete()
    }

    // --- Download directory helpers ---

    fun hasManageStoragePermission(): Boolean {
        // Before Android R there is no all-files access permission to check, so true is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else true
    }

    /**
     * Probes by writing, reading back and deleting a test file in Downloads/databases. It creates
     * that folder as a side effect, and any exception gives false.
     */
    fun isDownloadsAccessible(): Boolean {
        return try {
            val dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val dir = File(dl, "databases")
            dir.mkdirs()
            val test = File(dir, ".fm_test")
            test.writeText("ok")
            val read = test.readText()
            test.delete()
            read == "ok"
        } catch (_: Exception) { false }
    }

    /**
     * Only builds the path. It does not check that the folder exists or can be written.
     */
    fun getDownloadsPath(): String? {
        return try {
            val dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            File(dl, "databases").absolutePath
        } catch (_: Exception) { null }
    }

    /**
     * Returns false without reopening if the close fails, and false if the reopen fails. Otherwise
     * it returns whether the stream copy succeeded. A null output stream leaves ok false.
     */
    fun exportCurrentDatabase(context: Context, uri: Uri): Boolean {
        val sourcePath = context.getDatabasePath("formula_manager.db")
        try {
            AppDatabase.getInstance(context).close()
        } catch (_: Exception) { return false }

        // Try to checkpoint WAL so the file is self-contained (optional)
        try {
            // TRUNCATE moves committed WAL pages into the main file and empties the WAL, so
            // copying the main file alone carries them. If this fails, the export goes ahead
            // anyway.
            SQLiteDatabase.openDatabase(sourcePath.absolutePath, null, SQLiteDatabase.OPEN_READWRITE).use { tmp ->
                tmp.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
            }
        } catch (_: Exception) {}

        var ok = false
        try {
            context.contentResolver.openOutputStream(uri)?.use { output ->
                FileInputStream(sourcePath).use { input -> input.copyTo(output) }
                ok = true
            }
        } catch (_: Exception) { ok = false } // the instance is reopened below on failure too
        try {
            AppDatabase.clearInstance()
            // The repository must hand out the reopened instance too, not the one closed above.
            FormulasRepository.initialize(AppDatabase.getInstance(context))
        } catch (_: Exception) { return false }
        return ok
    }

    // ---- Post-copy compatibility migration ----

    /** Only touch databases Room has NOT yet fully set up (check room_master_table). */
    private fun prepareDatabaseForRoom(path: File) {
        try {
            SQLiteDatabase.openDatabase(path.absolutePath, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
                if (!hasRoomMetadata(db)) {
                    // Copied rows keep their old ids, and parent and child tables are filled one at
                    // a time, so foreign keys must not be checked until the legacy tables are gone.
                    // SQLite ignores this switch inside a transaction, so it comes first.
                    db.execSQL("PRAGMA foreign_keys = OFF")
                    // One transaction: a failed copy rolls back the renames, so the legacy tables
                    // stay whole instead of being left renamed or emptied.
                    db.beginTransaction()
                    // If migration throws, endTransaction rolls back and the exception reaches the
                    // outer catch. The room_master_table drop and the user_version reset are then
                    // skipped as well.
                    try { migrateLegacySchemaIfNeeded(db); db.setTransactionSuccessful() } finally { db.endTransaction() }
                    // Reset Room's tracking data so Room treats the file as new.
                    db.execSQL("DROP TABLE IF EXISTS room_master_table")
                    // foreign_keys = OFF applies only to this connection, which use closes after
                    // this statement.
                    db.execSQL("PRAGMA user_version = 0")
                }
            }
        } catch (_: Exception) {
            // If we can't inspect, just leave it as-is.
        }
    }

    /** True if the database contains Room schema metadata. */
    private fun hasRoomMetadata(db: SQLiteDatabase): Boolean {
        // A missing table raises an exception, which is read as false. A present but empty
        // room_master_table also gives false.
        return try {
            db.rawQuery("SELECT COUNT(*) FROM room_master_table WHERE id = 42", null).use { c ->
                c.moveToFirst() && c.getInt(0) > 0
            }
        } catch (_: Exception) { false } // room_master_table doesn't exist yet
    }

    /**
     * The Categories columns decide whether to migrate. With no Categories table, or with all of
     * id, name, parentId and sortOrder, it returns. A legacy table with Id, Name, ParentId and
     * SortOrder lacks "id", because contains is case-sensitive, so the tables are migrated.
     */
    private fun migrateLegacySchemaIfNeeded(db: SQLiteDatabase) {
        val tables = listOf("Categories", "Formulas", "FormulaVariables", "CalculationResults")
        val categoryColumns = tableColumns(db, "Categories")
        val alreadyMigrated = categoryColumns.isEmpty() ||
            (categoryColumns.contains("id") && categoryColumns.contains("name") &&
                categoryColumns.contains("parentId") && categoryColumns.contains("sortOrder"))
        if (alreadyMigrated) return

        // Any leftover _legacy table is dropped first so the rename cannot fail. Tables that do
        // not exist are skipped, and copyLegacyTable then finds no columns and copies nothing.
        tables.forEach { table ->
            if (tableColumns(db, table).isNotEmpty()) {
                db.execSQL("DROP TABLE IF EXISTS ${table}_legacy")
                db.execSQL("ALTER TABLE $table RENAME TO ${table}_legacy")
            }
        }
        // The new tables use the lowercase column names the check above looks for, so a second run
        // returns early.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS Categories (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                parentId INTEGER,
                sortOrder INTEGER NOT NULL,
                FOREIGN KEY (parentId) REFERENCES Categories(id) ON DELETE RESTRICT
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS Formulas (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                categoryId INTEGER NOT NULL,
                name TEXT NOT NULL,
                resultName TEXT NOT NULL DEFAULT '',
                formulaType INTEGER NOT NULL DEFAULT 0,
                lookupData TEXT NOT NULL DEFAULT '',
                expression TEXT NOT NULL,
                description TEXT NOT NULL,
                symbolDescription TEXT NOT NULL,
                unit TEXT NOT NULL,
                isHidden INTEGER NOT NULL,
                passwordHash TEXT,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                FOREIGN KEY (categoryId) REFERENCES Categories(id) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS FormulaVariables (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                formulaId INTEGER NOT NULL,
                name TEXT NOT NULL,
                displayName TEXT NOT NULL,
                unit TEXT NOT NULL,
                defaultValue REAL,
                description TEXT NOT NULL,
                sortOrder INTEGER NOT NULL,
                FOREIGN KEY (formulaId) REFERENCES Formulas(id) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS CalculationResults (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                formulaId INTEGER NOT NULL,
                inputJson TEXT NOT NULL,
                result REAL NOT NULL,
                note TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                FOREIGN KEY (formulaId) REFERENCES Formulas(id) ON DELETE CASCADE
            )
            """.trimIndent()
        )

        // Ids are copied as they are, so categoryId, formulaId and parentId still point at the
        // right rows. Foreign keys are off, so copy order does not matter.
        copyLegacyTable(
            db, "Categories_legacy", "Categories",
            listOf("Id" to "id", "Name" to "name", "ParentId" to "parentId", "SortOrder" to "sortOrder")
        )
        copyLegacyTable(
            db, "Formulas_legacy", "Formulas",
            listOf(
                "Id" to "id", "CategoryId" to "categoryId", "Name" to "name",
                "ResultName" to "resultName", "FormulaType" to "formulaType",
                "LookupData" to "lookupData", "Expression" to "expression",
                "Description" to "description", "SymbolDescription" to "symbolDescription",
                "Unit" to "unit", "IsHidden" to "isHidden", "PasswordHash" to "passwordHash",
                "CreatedAt" to "created_at", "UpdatedAt" to "updated_at"
            )
        )
        copyLegacyTable(
            db, "FormulaVariables_legacy", "FormulaVariables",
            listOf(
                "Id" to "id", "FormulaId" to "formulaId", "Name" to "name",
                "DisplayName" to "displayName", "Unit" to "unit",
                "DefaultValue" to "defaultValue", "Description" to "description",
                "SortOrder" to "sortOrder"
            )
        )
        copyLegacyTable(
            db, "CalculationResults_legacy", "CalculationResults",
            listOf(
                "Id" to "id", "FormulaId" to "formulaId", "InputJson" to "inputJson",
                "Result" to "result", "Note" to "note", "CreatedAt" to "created_at"
            )
        )
        // Legacy tables are dropped even if copyLegacyTable gave up on one, so that table's rows
        // are not carried over.
        tables.forEach { db.execSQL("DROP TABLE IF EXISTS ${it}_legacy") }
        // Each sqlite_sequence entry is set to the table's highest copied id. For example, a max
        // id of 57 makes the next AUTOINCREMENT id 58.
        syncSequence(db, "Categories")
        syncSequence(db, "Formulas")
        syncSequence(db, "FormulaVariables")
        syncSequence(db, "CalculationResults")
    }

    private fun tableColumns(db: SQLiteDatabase, table: String): Set<String> {
        return try {
            db.rawQuery("PRAGMA table_info(`$table`)", null).use { c ->
                val cols = mutableSetOf<String>()
                while (c.moveToNext()) cols.add(c.getString(1))
                cols
            }
        } catch (_: Exception) { emptySet() }
    }

    /**
     * Each pair is (legacy name, new name). The legacy name is used if present, then the new name.
     * resultName, formulaType and lookupData fall back to constants. Any other missing column
     * makes return leave the whole function, so the table is not copied.
     */
    private fun copyLegacyTable(db: SQLiteDatabase, legacyTable: String, targetTable: String, columnMap: List<Pair<String, String>>) {
        val legacyColumns = tableColumns(db, legacyTable)
        if (legacyColumns.isEmpty()) return
        // An empty entry stands for an empty string literal in the SELECT.
        val selected = columnMap.map { (legacy, target) ->
            when {
                legacyColumns.contains(legacy) -> legacy
                legacyColumns.contains(target) -> target
                target == "resultName" -> ""
                target == "formulaType" -> "0"
                target == "lookupData" -> ""
                else -> return
            }
        }
        val targetColumns = columnMap.joinToString(", ") { it.second }
        // Numbers are read as seconds and turned into milliseconds, so 1000 becomes 1000000. Text
        // goes through strftime('%s'), and unparsable text gives NULL, which COALESCE turns into
        // 0. Empty text and NULL also become 0.
        val legacyDateColumns = setOf("CreatedAt", "UpdatedAt", "created_at", "updated_at")
        val mappedColumns = selected.map { col ->
            when {
                col.isEmpty() -> "''"
                col == "0" -> "0"
                col in legacyDateColumns -> """
                CASE WHEN typeof("$col") IN ('integer', 'real') THEN CAST("$col" AS INTEGER) * 1000
                     WHEN typeof("$col") = 'text' AND "$col" <> '' THEN COALESCE(CAST(strftime('%s', "$col") AS INTEGER) * 1000, 0)
                     ELSE 0 END
                """.trimIndent()
                else -> "\"$col\""
            }
        }.joinToString(", ")
        // The target and select lists both follow columnMap's order, so each value lands in its
        // mapped column.
        db.execSQL("INSERT INTO $targetTable ($targetColumns) SELECT $mappedColumns FROM $legacyTable")
    }

    /**
     * An empty table gives NULL for MAX(id), and no entry is written. Errors are ignored.
     */
    private fun syncSequence(db: SQLiteDatabase, table: String) {
        try {
            db.rawQuery("SELECT MAX(id) FROM `$table`", null).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) {
                    db.execSQL("INSERT OR REPLACE INTO sqlite_sequence(name, seq) VALUES (?, ?)", arrayOf(table, c.getLong(0)))
                }
            }
        } catch (_: Exception) {}
    }
}

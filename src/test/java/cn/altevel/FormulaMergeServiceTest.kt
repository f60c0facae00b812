/*
 * Tests FormulaMergeService on two Room files in the app's files directory: a source file and a
 * current file, both opened through AppDatabase.getInstanceWithPath. withFiles seeds and closes
 * the source, seeds the current file, and hands the current database and the source file's path to
 * each test. checkForDuplicates is checked for its counts, and merge is run once per
 * MergeConflictAction, checking the MergeResult and what the current file holds afterwards. The
 * source's f uses "x*3" and the current's "x*2", and each variable's display name carries the
 * expression, so every row shows which side it came from.
 */
package cn.altevel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cn.altevel.data.db.AppDatabase
import cn.altevel.data.db.CategoryEntity
import cn.altevel.data.db.FormulaEntity
import cn.altevel.data.db.FormulaVariableEntity
import cn.altevel.service.FormulaMergeService
import cn.altevel.service.MergeConflictAction
import cn.altevel.service.MergeConflictSummary
import cn.altevel.service.MergeResult
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * FormulaMergeService's rules on two Room files that share the tree A > B > C (C's sortOrder lower
 * than B's, so a parent must be placed before its child by depth, not by sortOrder) and the formula
 * "f" in C; the current file also holds "g" in C.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FormulaMergeServiceTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    /**
     * Each name maps to "<name>.db" under filesDir; withFiles rebuilds the same path to pass the
     * source to the service.
     */
    private fun open(name: String) = AppDatabase.getInstanceWithPath(ctx, File(ctx.filesDir, "$name.db").absolutePath)

    /** Writes A > B > C with formula f (expression [expr], variable x) and [extra] formulas into C. */
    private suspend fun seed(db: AppDatabase, expr: String, vararg extra: String): Int {
        val c = db.categoryDao()
        // insert returns the new row id, which becomes the child's parentId; sortOrders 1, 5 and 1
        // put C before B if sorted by sortOrder alone.
        val a = c.insert(CategoryEntity(name = "A", sortOrder = 1)).toInt()
        val b = c.insert(CategoryEntity(name = "B", parentId = a, sortOrder = 5)).toInt()
        val cc = c.insert(CategoryEntity(name = "C", parentId = b, sortOrder = 1)).toInt()
        (listOf("f") + extra).forEach { n ->
            val id = db.formulaDao().insert(FormulaEntity(categoryId = cc, name = n, expression = expr)).toInt()
            // The display name is "X" plus the expression, for example "Xx*3" in the source, so
            // copied variables can be told apart.
            db.formulaVariableDao().insert(FormulaVariableEntity(formulaId = id, name = "x", displayName = "X$expr"))
        }
        return cc
    }

    /** Builds a current file and a source file, runs [block] with the current db and the source path. */
    private fun <T> withFiles(block: suspend (AppDatabase, String) -> T): T = runBlocking {
        // The source is closed before the current file opens, so the service reads it from its
        // file alone.
        val src = open("src")
        seed(src, "x*3")
        src.close()
        val cur = open("cur")
        seed(cur, "x*2", "g")
        // The current database is closed even when the block throws.
        try { block(cur, File(ctx.filesDir, "src.db").absolutePath) } finally { cur.close() }
    }

    private fun merge(action: MergeConflictAction, check: suspend (AppDatabase, MergeResult) -> Unit) =
        withFiles { cur, path -> check(cur, FormulaMergeService.merge(path, action, cur)) }

    @Test
    fun countsDuplicateCategoriesAtEveryDepthAndFormulas() = withFiles { cur, path ->
        assertEquals(MergeConflictSummary(3, 1), FormulaMergeService.checkForDuplicates(path, cur))
        assertTrue(FormulaMergeService.checkForDuplicates(path, cur).hasDuplicates)
        // A source path with no file yields an empty summary rather than an error.
        assertFalse(FormulaMergeService.checkForDuplicates(File(ctx.filesDir, "missing.db").path, cur).hasDuplicates)
    }

    @Test
    fun keepCurrentSkipsTheDuplicate() = merge(MergeConflictAction.KeepCurrent) { cur, r ->
        assertEquals(MergeResult(0, 0), r)
        assertEquals(listOf("x*2", "x*2"), cur.formulaDao().getAll().map { it.expression })
        assertEquals(3, cur.categoryDao().getAll().size)
    }

    @Test
    fun keepAllCopiesTheTreeUnderARenamedRoot() = merge(MergeConflictAction.KeepAll) { cur, r ->
        assertEquals(MergeResult(3, 1), r)
        val cats = cur.categoryDao().getAll()
        val root2 = cats.single { it.name == "A(2)" && it.parentId == null }
        val b2 = cats.single { it.name == "B" && it.parentId == root2.id }
        val c2 = cats.single { it.name == "C" && it.parentId == b2.id }
        val f2 = cur.formulaDao().getByCategoryId(c2.id).single()
        assertEquals("f" to "x*3", f2.name to f2.expression)
        assertEquals(listOf("Xx*3"), cur.formulaVariableDao().getByFormulaId(f2.id).map { it.displayName })
    }

    @Test
    fun keepImportedReplacesTheFormulasOfTheSharedCategory() = merge(MergeConflictAction.KeepImported) { cur, r ->
        assertEquals(MergeResult(0, 1), r)
        assertEquals(3, cur.categoryDao().getAll().size)
        val f = cur.formulaDao().getAll().single()
        assertEquals("f" to "x*3", f.name to f.expression)
        assertEquals(listOf("Xx*3"), cur.formulaVariableDao().getByFormulaId(f.id).map { it.displayName })
    }
}

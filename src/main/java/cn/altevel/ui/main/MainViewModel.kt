/*
 * Keeps the main calculator screen's state in Compose state holders and changes it from coroutines
 * in viewModelScope, with database work moved to Dispatchers.IO and the results assigned after the
 * switch back. Selection cascades: loading categories picks the first one while none is chosen,
 * selecting a category loads its formulas and picks the first, and selecting a formula loads its
 * variables, default inputs and saved results unless it is hidden and still locked. calculate
 * parses the text inputs and dispatches on formulaType to a table lookup or expression evaluation.
 * saveResult persists the last successful result. Search is debounced and labels each hit with a
 * category path built when categories load.
 */
package cn.altevel.ui.main

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.altevel.AlteVelApp
import cn.altevel.data.db.AppDatabase
import cn.altevel.data.db.CalculationResultDao
import cn.altevel.data.db.CalculationResultEntity
import cn.altevel.data.db.CategoryDao
import cn.altevel.data.db.CategoryEntity
import cn.altevel.data.db.FormulaDao
import cn.altevel.data.db.FormulaEntity
import cn.altevel.data.db.FormulaVariableDao
import cn.altevel.data.db.FormulaVariableEntity
import cn.altevel.service.ExpressionEvaluator
import cn.altevel.service.LocalizationManager
import cn.altevel.service.LookupTableService
import cn.altevel.service.PasswordHelper
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 搜索防抖延迟(毫秒) */
private const val SEARCH_DEBOUNCE_MS = 200L

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Construction throws ClassCastException unless the Application is a AlteVelApp.
     */
    private val app = application as AlteVelApp
    /**
     * A getter, not a cached value, so each DAO access re-reads app.database; if the app replaces
     * its database, later calls here use the new one.
     */
    private val db: AppDatabase get() = app.database
    internal val catDao: CategoryDao get() = db.categoryDao()
    internal val formulaDao: FormulaDao get() = db.formulaDao()
    internal val varDao: FormulaVariableDao get() = db.formulaVariableDao()
    internal val resultDao: CalculationResultDao get() = db.calculationResultDao()
    internal val gson = Gson()

    // UI State
    var categories by mutableStateOf<List<CategoryDisplayItem>>(emptyList())
        private set
    /**
     * 0 means nothing chosen yet, so loadCategories auto-selects; deleteCategory sets -1 to mean
     * nothing chosen without auto-selection; code elsewhere treats only values above 0 as a real
     * category.
     */
    var selectedCategoryId by mutableIntStateOf(0)
        private set
    var formulas by mutableStateOf<List<FormulaEntity>>(emptyList())
        private set
    var selectedFormula by mutableStateOf<FormulaEntity?>(null)
        private set
    var selectedFormulaVars by mutableStateOf<List<FormulaVariableEntity>>(emptyList())
        private set
    var results by mutableStateOf<List<CalculationResultEntity>>(emptyList())
        private set
    /**
     * Raw text per variable name, parsed to numbers only inside calculate and saveResult.
     */
    var inputValues by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    /**
     * Non-null only after a calculate that produced a value; saveResult does nothing while it is
     * null.
     */
    var lastResult by mutableStateOf<Double?>(null)
        private set
    var statusText by mutableStateOf("")
        private set
    var resultText by mutableStateOf("")
        private set
    /**
     * Publicly settable so the UI can bind the note field directly; cleared on every selection
     * change and after a save.
     */
    var noteText by mutableStateOf("")
    var isLockedFormula by mutableStateOf(false)
        private set
    /**
     * Unlocks last for the life of the view model across category and formula changes; only
     * reloadDatabase clears them.
     */
    var unlockedIds by mutableStateOf<Set<Int>>(emptySet())
        private set

    // Search state
    var searchQuery by mutableStateOf("")
        private set
    var searchResults by mutableStateOf<List<FormulaSearchResult>>(emptyList())
        private set
    var isSearchRunning by mutableStateOf(false)
        private set

    /**
     * Category id to "parent / child" path, rebuilt on every loadCategories; until the first load
     * finishes, search hits get an empty path.
     */
    private var categoryPaths: Map<Int, String> = emptyMap()
    /**
     * Held so each new keystroke or clearSearch can cancel the pending search.
     */
    private var searchJob: Job? = null

    init {
        loadCategories()
    }

    fun t(key: String): String = LocalizationManager.t(key)
    fun fmt(key: String, vararg args: Any?): String = LocalizationManager.format(key, *args)

    /**
     * Resets everything, unlocks and search included, and leaves selectedCategoryId at 0 so the
     * following loadCategories selects the first category of the reloaded data.
     */
    fun reloadDatabase() {
        clearSearch()
        selectedCategoryId = 0
        selectedFormula = null
        formulas = emptyList()
        selectedFormulaVars = emptyList()
        results = emptyList()
        inputValues = emptyMap()
        lastResult = null
        statusText = ""
        resultText = ""
        noteText = ""
        isLockedFormula = false
        unlockedIds = emptySet()
        loadCategories()
    }

    /**
     * Re-runs the current search and refreshes the formula list. With no real category selected it
     * reloads categories instead, which only auto-selects when the id is 0, not -1.
     */
    fun reloadFormulas() {
        viewModelScope.launch {
            if (searchQuery.isNotBlank()) {
                onSearchQueryChange(searchQuery)
            }
            if (selectedCategoryId > 0) {
                selectCategory(selectedCategoryId)
            } else {
                loadCategories()
            }
        }
    }

    // ── Category ──

    private fun loadCategories() {
        viewModelScope.launch {
            val cats = withContext(Dispatchers.IO) { loadAllCategories() }
            categoryPaths = buildCategoryPathMap(cats)
            categories = buildCategoryDisplay(cats)
            // Auto-selection happens only for the initial 0, so an existing selection survives a
            // reload even when that id is no longer among the loaded categories.
            if (categories.isNotEmpty() && selectedCategoryId == 0) {
                selectCategory(categories.first().id)
            }
        }
    }

    /**
     * Paths are memoised in cache. Example: "Pipes" with parent "Fluids" (no parent) gives "Fluids
     * / Pipes". A parentId missing from the list makes the category a root. For a cycle 1→2→1,
     * resolving 1 first ends at 2 (its parent 1 is being visited), caching 2 as "B" and 1 as "B /
     * A", so the result depends on list order.
     */
    private fun buildCategoryPathMap(allCats: List<CategoryEntity>): Map<Int, String> {
        val byId = allCats.associateBy { it.id }
        val cache = mutableMapOf<Int, String>()

        // Resolves "parent / child" paths; the visiting set guards against parent cycles
        fun resolvePath(id: Int, visiting: Set<Int>): String {
            cache[id]?.let { return it }
            val cat = byId[id] ?: return ""
            val path = if (cat.parentId != null && cat.parentId in byId && cat.parentId !in visiting) {
                val parentPath = resolvePath(cat.parentId, visiting + id)
                // An empty parent path, such as a parent with an empty name, yields just the child
                // name instead of a leading separator.
                if (parentPath.isEmpty()) cat.name else "$parentPath / ${cat.name}"
            } else {
                cat.name
            }
            cache[id] = path
            return path
        }

        for (cat in allCats) {
            resolvePath(cat.id, emptySet())
        }
        return cache
    }

    /**
     * Builds a depth-first, pre-order list starting from parentId null, siblings sorted by
     * sortOrder then name and indented two spaces per level, e.g. "A", "  B". Categories whose
     * parent is missing or that sit in a parent cycle are never reached from the roots, so they
     * are left out and the recursion cannot loop.
     */
    private fun buildCategoryDisplay(allCats: List<CategoryEntity>): List<CategoryDisplayItem> {
        val byParent = mutableMapOf<Int?, MutableList<CategoryEntity>>()
        for (cat in allCats) {
            byParent.getOrPut(cat.parentId) { mutableListOf() }.add(cat)
        }
        val result = mutableListOf<CategoryDisplayItem>()
        fun addChildren(parentId: Int?, depth: Int) {
            val children = byParent[parentId] ?: return
            for (child in children.sortedWith(compareBy({ it.sortOrder }, { it.name }))) {
                result.add(
                    CategoryDisplayItem(
                        id = child.id,
                        name = child.name,
                        displayName = "  ".repeat(depth) + child.name,
                    )
                )
                addChildren(child.id, depth + 1)
            }
        }
        addChildren(null, 0)
        return result
    }

    /**
     * Clears the old formula state synchronously before the launch so the UI shows no stale data
     * while formulas load.
     */
    fun selectCategory(catId: Int) {
        selectedCategoryId = catId
        selectedFormula = null
        selectedFormulaVars = emptyList()
        results = emptyList()
        inputValues = emptyMap()
        lastResult = null
        statusText = ""
        resultText = ""
        noteText = ""
        isLockedFormula = false

        viewModelScope.launch {
            var list = withContext(Dispatchers.IO) { formulasInCategory(catId) }
            // When the category has no formulas of its own, concatenates formulasOf for each
            // category childCategories returns, in that order.
            if (list.isEmpty()) {
                val children = withContext(Dispatchers.IO) { childCategories(catId) }
                for (child in children) {
                    val childList = withContext(Dispatchers.IO) { formulasOf(child) }
                    list = list + childList
                }
            }
            formulas = list
            if (list.isNotEmpty()) {
                selectFormula(list.first())
            }
        }
    }

    // ── Formula ──

    fun selectFormula(formula: FormulaEntity) {
        selectedFormula = formula
        lastResult = null
        resultText = ""
        statusText = ""
        noteText = ""

        // A hidden formula stays locked until unlockFormula adds its id; nothing is loaded for it
        // meanwhile.
        if (formula.isHidden && !unlockedIds.contains(formula.id)) {
            isLockedFormula = true
            selectedFormulaVars = emptyList()
            inputValues = emptyMap()
            results = emptyList()
            return
        }

        isLockedFormula = false
        viewModelScope.launch {
            val vars = withContext(Dispatchers.IO) { loadFormulaVariables(this@MainViewModel, formula) }
            selectedFormulaVars = vars
            // Seeds each input from its default, e.g. 2.5 becomes "2.5" and a null default becomes
            // an empty string.
            inputValues = vars.associate { it.name to (it.defaultValue?.toString() ?: "") }
            loadResults(formula.id)
        }
    }

    private fun loadResults(formulaId: Int) {
        viewModelScope.launch {
            results = withContext(Dispatchers.IO) { loadResultsByFormula(formulaId) }
        }
    }

    // ── Search ──

    fun onSearchQueryChange(query: String) {
        // The query is stored untrimmed for the text field, but the trimmed text is what gets
        // searched; a blank query clears results at once without a delay.
        searchQuery = query
        searchJob?.cancel()
        val q = query.trim()
        if (q.isEmpty()) {
            searchResults = emptyList()
            isSearchRunning = false
            return
        }
        isSearchRunning = true
        searchJob = viewModelScope.launch {
            // Debounce: every keystroke cancels the previous job, so only a query left unchanged
            // for SEARCH_DEBOUNCE_MS reaches the database.
            delay(SEARCH_DEBOUNCE_MS)
            val found = withContext(Dispatchers.IO) {
                searchFormulas(q)
            }
            // Drops results if the query changed while the search ran; the newer call then owns
            // isSearchRunning, so the flag is left as it is here.
            if (searchQuery.trim() != q) return@launch
            searchResults = found.map { formula ->
                FormulaSearchResult(
                    formula = formula,
                    categoryPath = categoryPaths[formula.categoryId] ?: "",
                )
            }
            isSearchRunning = false
        }
    }

    fun clearSearch() {
        searchJob?.cancel()
        searchJob = null
        searchQuery = ""
        searchResults = emptyList()
        isSearchRunning = false
    }

    fun openFormula(formula: FormulaEntity) {
        // Within the current category the list is already loaded, so only the formula changes.
        if (formula.categoryId == selectedCategoryId) {
            selectFormula(formula)
            return
        }
        // Switching category here does not auto-pick the first formula and, unlike selectCategory,
        // has no fallback to child categories' formulas; the requested formula is selected once
        // the list arrives.
        selectedCategoryId = formula.categoryId
        selectedFormula = null
        selectedFormulaVars = emptyList()
        results = emptyList()
        inputValues = emptyMap()
        lastResult = null
        statusText = ""
        resultText = ""
        noteText = ""
        isLockedFormula = false

        viewModelScope.launch {
            formulas = withContext(Dispatchers.IO) { formulasInCategoryOf(formula) }
            selectFormula(formula)
        }
    }

    // ── Input ──

    fun updateInputValue(name: String, value: String) {
        // Assigns a new map instead of mutating one, because the state holder only notices
        // assignments; names that match no variable are stored too.
        inputValues = inputValues + (name to value)
    }

    // ── Unlock ──

    fun unlockFormula(password: String): Boolean {
        // Returns false when no formula is selected or the hash of the entered password differs
        // from the stored passwordHash.
        val f = selectedFormula ?: return false
        if (f.passwordHash == PasswordHelper.hash(password)) {
            unlockedIds = unlockedIds + f.id
            // Reselecting clears the lock and loads the variables, inputs and results that were
            // skipped while locked.
            selectFormula(f)
            return true
        }
        return false
    }

    // ── Calculate ──

    fun calculate() {
        val f = selectedFormula ?: return
        val values = mutableMapOf<String, Double>()
        for (v in selectedFormulaVars) {
            val text = inputValues[v.name] ?: ""
            val value = text.toDoubleOrNull()
            if (value == null) {
                // The label falls back from displayName to description to name, skipping blank
                // values.
                val label = v.displayName.ifBlank { v.description.ifBlank { v.name } }
                statusText = fmt("InvalidNumber", label)
                lastResult = null
                resultText = ""
                return
            }
            values[v.name] = value
        }

        try {
            val calcResult = when (f.formulaType) {
                2 -> {
                    // A type 2 table takes the first two variables, in order, as x and y. With
                    // only one variable [a], yName becomes "y", which is absent from values, so
                    // the result is null and LookupNotFound is shown.
                    val xName = selectedFormulaVars.map { it.name }.getOrElse(0) { "x" }
                    val yName = selectedFormulaVars.map { it.name }.getOrElse(1) { "y" }
                    val x = values[xName]
                    val y = values[yName]
                    if (x == null || y == null) null else LookupTableService.lookup3D(f.lookupData, x, y)
                }
                // A type 1 table uses the first variable only; any formulaType other than 1 or 2
                // is evaluated as an expression.
                1 -> {
                    val xName = selectedFormulaVars.firstOrNull()?.name ?: "x"
                    val x = values[xName]
                    if (x == null) null else LookupTableService.lookup2D(f.lookupData, x)
                }
                else -> ExpressionEvaluator.evaluate(f.expression, values)
            }

            // The lookups give null when an input is missing or the table has no matching entry.
            if (calcResult == null) {
                statusText = t("LookupNotFound")
                lastResult = null
                resultText = ""
                return
            }

            lastResult = calcResult
            // The number is appended through Double.toString, so 2 shows as "2.0".
            resultText = t("ResultPrefix") + calcResult
            statusText = t("CalculationDone")
        } catch (ex: Exception) {
            lastResult = null
            resultText = ""
            statusText = ex.message ?: "Error"
        }
    }

    // ── Save result ──

    fun saveResult() {
        // Inputs are re-parsed from the current text and unparseable ones are left out, so if the
        // fields were edited after calculate, the stored inputs may differ from those that gave
        // lastResult.
        val f = selectedFormula ?: return
        if (lastResult == null) return

        val values = mutableMapOf<String, Double>()
        for (v in selectedFormulaVars) {
            val text = inputValues[v.name] ?: ""
            val value = text.toDoubleOrNull()
            if (value != null) values[v.name] = value
        }

        viewModelScope.launch {
            // The saveResult extension (SaveResult.kt) stores the inputs as Gson JSON with the
            // current time and note.
            withContext(Dispatchers.IO) { saveResult(f, values) }
            noteText = ""
            statusText = t("ResultSaved")
            // The results list is reloaded so the new row appears.
            loadResults(f.id)
        }
    }

    /**
     * Results are reloaded for whichever formula is selected once the delete finishes.
     */
    fun deleteResult(resultId: Int) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { resultDao.deleteById(resultId) }
            val f = selectedFormula
            if (f != null) loadResults(f.id)
        }
    }

    // ── DB access ──

    fun getAppDatabase(): AppDatabase = db

    // ── Category management ──

    fun addCategory(name: String, parentId: Int?) {
        viewModelScope.launch {
            // New categories go after their siblings (AddCategoryInsert: highest sibling order + 1).
            withContext(Dispatchers.IO) { addCategoryInsert(parentId, this@MainViewModel, name) }
            loadCategories()
        }
    }

    fun editCategoryName(catId: Int, newName: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                editCategoryName(this@MainViewModel, catId, newName)
            }
            loadCategories()
        }
    }

    fun deleteCategory(catId: Int) {
        viewModelScope.launch {
            // Only a category with no child categories and no formulas is deleted; otherwise it
            // returns silently.
            if (!canDeleteCategory(catId)) return@launch
            withContext(Dispatchers.IO) { deleteCategory(this@MainViewModel, catId) }
            // -1 leaves nothing selected without loadCategories choosing the first category anew.
            if (selectedCategoryId == catId) selectedCategoryId = -1
            loadCategories()
        }
    }

    suspend fun canDeleteCategory(catId: Int): Boolean {
        return withContext(Dispatchers.IO) {
            // The formula count is only queried when there are no children.
            if (catDao.hasChildren(catId)) return@withContext false
            formulaDao.countByCategoryId(catId) == 0
        }
    }

    /**
     * Reports through a callback, invoked back on the launching context after the IO query.
     */
    fun hasCategoryChildren(catId: Int, callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            val has = withContext(Dispatchers.IO) {
                catDao.hasChildren(catId)
            }
            callback(has)
        }
    }

    fun hasCategoryFormulas(catId: Int, callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            val has = withContext(Dispatchers.IO) {
                formulaDao.countByCategoryId(catId) > 0
            }
            callback(has)
        }
    }

    // ── Formula management ──

    fun deleteFormula(formulaId: Int) {
        // Clears the formula selection after the delete; with no real category selected (0 or -1)
        // it stops there and leaves the formula list as it was.
        viewModelScope.launch {
            withContext(Dispatchers.IO) { deleteFormula(this@MainViewModel, formulaId) }
            selectedFormula = null
            selectedFormulaVars = emptyList()
            results = emptyList()
            inputValues = emptyMap()
            lastResult = null
            statusText = ""
            resultText = ""
            if (selectedCategoryId <= 0) return@launch
            var list = withContext(Dispatchers.IO) { formulasInCategory(selectedCategoryId) }
            // As in selectCategory, a category with no formulas of its own lists its direct children's.
            if (list.isEmpty()) list = withContext(Dispatchers.IO) { childCategories(selectedCategoryId).flatMap { formulasOf(it) } }
            formulas = list
            if (list.isNotEmpty()) selectFormula(list.first())
        }
    }

    // ── Language ──

    fun toggleLanguage() {
        // Strings already stored in statusText or resultText keep their old language; only later t
        // and fmt calls use the new one.
        LocalizationManager.toggleLanguage()
    }
}

/*
 * Sets the UI language from the first system locale, prepares the default database, then hands the
 * Room singleton to FormulasRepository during process start.
 */
package cn.altevel

import android.app.Application
import cn.altevel.data.db.AppDatabase
import cn.altevel.service.DatabaseManager
import cn.altevel.service.LocalizationManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class AlteVelApp : Application() {

    val database: AppDatabase
        get() = AppDatabase.getInstance(this)

    override fun onCreate() {
        super.onCreate()
        val systemLocale = resources.configuration.locales.get(0) ?: Locale.getDefault()
        // Only the language code zh counts as Chinese; any other, such as fr, selects English.
        val isChinese = systemLocale.language == "zh"
        LocalizationManager.isEnglish = !isChinese
        // 初始化数据库管理器
        DatabaseManager.initialize(this)
        // 确保默认数据库存在
        runBlocking(Dispatchers.IO) {
            // runBlocking holds onCreate until this returns, so the repository is set up only
            // afterwards.
            DatabaseManager.ensureDefaultDb(this@AlteVelApp)
        }
        // 初始化仓库
        FormulasRepository.initialize(database)
    }
}

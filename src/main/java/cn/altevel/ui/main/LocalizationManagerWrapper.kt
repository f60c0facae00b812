/*
 * Forwards translation and formatting calls to the view model's t and fmt.
 */
package cn.altevel.ui.main

class LocalizationManagerWrapper(private val vm: MainViewModel) {
    fun t(key: String): String = vm.t(key)
    fun fmt(key: String, vararg args: Any?): String = vm.fmt(key, *args)
}

package cn.altevel.ui.main

/** 搜索防抖延迟(毫秒) */
private const val SEARCH_DEBOUNCE_MS = 200L

package cn.altevel.service

/**
 * 模型合并时同名冲突的处理策略。
 * - KeepCurrent：保留当前版
 * - KeepImported：使用导入版
 * - KeepAll：两者并存
 */
enum class MergeConflictAction {
    KeepCurrent,
    KeepImported,
    /**
     * Both versions remain; the imported one takes a free "name(2)", "name(3)"... name.
     */
    KeepAll,
}

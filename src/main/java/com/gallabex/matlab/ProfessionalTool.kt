/*
 * Lists the four selectable tools, each with the mode string that fromWireMode matches and its
 * display texts: title, subtitle, action button, and the context field's label and hint.
 * fromWireMode turns a mode string back into a tool and falls back to CODE_DOCTOR.
 */
package com.gallabex.matlab

/**
 * contextRequired is false in every constant here, so the context field is optional for all four
 * tools.
 */
enum class ProfessionalTool(
    val wireMode: String,
    val title: String,
    val subtitle: String,
    val action: String,
    val contextLabel: String,
    val contextHint: String,
    val contextRequired: Boolean
) {
    CODE_DOCTOR(
        wireMode = "doctor",
        title = "代码医生",
        subtitle = "定位问题，给出修改步骤",
        action = "开始诊断",
        contextLabel = "报错与异常现象",
        contextHint = "可粘贴报错、异常结果或你希望保持的程序目标",
        contextRequired = false
    ),
    HOMEWORK_REVIEW(
        wireMode = "grade",
        title = "作业检查",
        subtitle = "核对思路、要求与边界",
        action = "检查作业",
        contextLabel = "题目与评分要求",
        contextHint = "请粘贴题目要求、输入输出约束或教师评分标准",
        contextRequired = false
    ),
    PERFORMANCE_OPTIMIZE(
        wireMode = "optimize",
        title = "性能优化",
        subtitle = "查找瓶颈与优化方向",
        action = "生成优化方案",
        contextLabel = "数据规模与优化目标",
        contextHint = "可说明数据规模，以及更关注速度、内存、稳定性还是可读性",
        contextRequired = false
    ),
    LAB_REPORT(
        wireMode = "report",
        title = "实验报告",
        subtitle = "整理步骤、结果与结论",
        action = "整理实验报告",
        contextLabel = "实验目的与真实观察",
        contextHint = "请填写实验目的、观察结果、数据含义或教师格式要求",
        contextRequired = false
    );

    companion object {
        /**
         * Matching is exact and case-sensitive: "grade" gives HOMEWORK_REVIEW, but "Grade", null
         * or an unknown string gives CODE_DOCTOR.
         */
        fun fromWireMode(value: String?): ProfessionalTool = values()
            .firstOrNull { it.wireMode == value } ?: CODE_DOCTOR
    }
}

/*
 * Rejects MATLAB source that matches a fixed list of forbidden patterns and returns a security
 * error with a 1-based line and column, or null when nothing matches.
 */
package com.gallabex.matlab.lab.engine

/** 本地实验室的安全策略：只校验源码。 */
object MatlabSandboxPolicy {
    /**
     * The first pattern in list order that matches anywhere is reported, not the earliest match in
     * the source; the (?<!\w) lookbehind keeps names like mysystem( from matching.
     */
    private val forbiddenPatterns: List<Pair<Regex, String>> = listOf(
        Regex("""(?im)^\s*!""") to "不允许使用感叹号执行系统命令",
        Regex("""(?i)(?<!\w)(system|unix|dos)\s*\(""") to "不允许执行系统命令",
        Regex("""(?i)(?<!\w)(urlread|urlwrite|webread|webwrite|ftp|tcpclient|udpport)\s*\(""") to "本地实验室不允许网络请求",
        Regex("""(?i)(?<!\w)(javaaddpath|javaclasspath|javaobject|javaMethod)\b""") to "本地实验室不允许调用 Java",
        Regex("""(?i)(?<!\w)(pkg\s+install|mkoctfile)\b""") to "本地实验室不允许动态安装或编译扩展",
    )

    fun validate(code: String): EngineError? {
        val forbidden = forbiddenPatterns.firstOrNull { it.first.containsMatchIn(code) } ?: return null
        // The match starts at the name itself, never at the character before it.
        val offset = forbidden.first.find(code)?.range?.first ?: 0
        val before = code.take(offset)
        val line = before.count { it == '\n' } + 1
        // Searching back from offset - 1 finds the previous newline, so with a newline at index 4
        // and offset 10 the column is 10 - 5 + 1 = 6.
        val lineStart = code.lastIndexOf('\n', (offset - 1).coerceAtLeast(0)).let { if (it >= 0) it + 1 else 0 }
        return EngineError(
            kind = EngineErrorKind.SECURITY,
            friendlyMessage = forbidden.second,
            rawMessage = "Blocked by local sandbox policy",
            line = line,
            column = offset - lineStart + 1,
        )
    }
}

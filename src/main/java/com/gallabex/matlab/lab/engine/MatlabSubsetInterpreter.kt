/*
 * Scans a script into statements, takes the function definitions out, parses the remainder into a
 * tree of Node blocks and walks it. Control flow uses exceptions: break, continue and return throw
 * LoopBreak, LoopContinue and ScriptReturn, which loopBody, callUser and execute catch. scope
 * points at workspace at top level and at a fresh local map during a user function call, and is
 * restored in finally. Figures accumulate plot state until execute returns them as specs.
 */
package com.gallabex.matlab.lab.engine

import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.math.abs

/**
 * Runs a script of the MATLAB subset statement by statement. Variables live in [workspace], which
 * the engine owns and snapshots, so it is changed in place. Expressions go to ExpressionParser,
 * names it cannot resolve come back through [callFunction], and printed text goes to [output].
 */
internal class MatlabSubsetInterpreter(
    private val workspace: MutableMap<String, MatlabValue>,
    private val output: suspend (String) -> Unit,
) {
    /**
     * In If and Switch, each pair holds a condition or label with its body, and a null first item
     * is the else or otherwise branch. Loops keep their header statement, which is evaluated each
     * time the loop runs.
     */
    private sealed class Node {
        class Simple(val statement: SourceStatement) : Node()
        class If(val branches: List<Pair<SourceStatement?, List<Node>>>) : Node()
        class For(val statement: SourceStatement, val body: List<Node>) : Node()
        class While(val statement: SourceStatement, val body: List<Node>) : Node()
        class Switch(val statement: SourceStatement, val cases: List<Pair<SourceStatement?, List<Node>>>) : Node()
    }

    /**
     * Filled by collectFunctions. Insertion order lets execute pick the first function defined,
     * and putIfAbsent keeps the first definition of a duplicate name.
     */
    private val userFunctions = LinkedHashMap<String, UserFunction>()
    private val figures = mutableListOf<MutablePlot>()
    /**
     * The figure that plotting commands change. It is null until figure or currentFigure creates
     * one, and close resets it.
     */
    private var figure: MutablePlot? = null
    /**
     * The variable map that statements read and write: workspace at top level, a call's local map
     * inside a user function.
     */
    private var scope: MutableMap<String, MatlabValue> = workspace
    /**
     * Incremented and decremented around each user call and bounded by MAX_CALL_DEPTH.
     */
    private var callDepth = 0
    /**
     * Style and width for the last matrix formatted, keyed by identity, so printing a matrix
     * element by element computes them only once.
     */
    private var formatCache: Pair<NumericMatrix, Pair<String, Int>>? = null

    suspend fun execute(code: String): InterpreterResult {
        // Functions are collected before anything runs, so script code can call a function defined
        // further down the file.
        val script = collectFunctions(MatlabSourceScanner.scan(code))
        // break, continue or return at top level just end the script. Any other exception,
        // including MatlabExecutionException, leaves execute.
        try {
            val first = userFunctions.values.firstOrNull()
            // A file that only defines functions runs its first one when it takes no input.
            if (script.isEmpty() && first != null && first.inputs.isEmpty()) {
                callUser(first, emptyList(), 0, first.declaration.line, first.declaration.column)
            } else {
                run(parseBlock(script, 0, emptySet()).first)
            }
        } catch (_: ScriptReturn) {
        } catch (_: LoopBreak) {
        } catch (_: LoopContinue) {
        }
        // Variables always come from workspace, never from a function's local map. Only figures
        // with at least one series are reported.
        return InterpreterResult(
            variables = workspace.map { (name, value) -> variableInfo(name, value) },
            plots = figures.filter { it.series.isNotEmpty() }.map { it.toSpec() },
        )
    }

    // ---- structure ----

    private fun keyword(statement: SourceStatement): String? =
        KEYWORD.find(statement.text)?.groupValues?.get(1)

    /**
     * Splits statements into script statements and function bodies. A function ends at its
     * matching end, or at the next function keyword at depth 1 when functions have no end. For
     * "function f", "if x", "end", "end", depth goes 1, 2, 1, 0, so the body is the if block and
     * the end closing f is consumed.
     */
    private fun collectFunctions(statements: List<SourceStatement>): List<SourceStatement> {
        val script = mutableListOf<SourceStatement>()
        var index = 0
        while (index < statements.size) {
            val declaration = statements[index]
            if (keyword(declaration) != "function") {
                script += declaration
                index += 1
                continue
            }
            // A function line that does not match FUNCTION as a whole is a syntax error.
            val match = FUNCTION.matchEntire(declaration.text) ?: throw MatlabExecutionException.syntax(
                "函数声明格式无效", "Invalid function declaration", declaration.line, declaration.column,
            )
            var depth = 1
            var end = index + 1
            while (end < statements.size) {
                val word = keyword(statements[end])
                // A function keyword at depth 1 starts the next function. Deeper inside a block it
                // counts as an opener and raises depth.
                if (word == "function" && depth == 1) break
                if (word in OPENERS) depth += 1
                if (word == "end") {
                    depth -= 1
                    if (depth == 0) break
                }
                end += 1
            }
            // "[a, b]" and "a b" both give a and b. A missing group, meaning no outputs or no
            // parentheses, gives an empty list.
            fun names(text: String?) = text.orEmpty().trim('[', ']', ' ').split(',', ' ').filter { it.isNotBlank() }
            val name = match.groupValues[2]
            userFunctions.putIfAbsent(
                name,
                UserFunction(name, names(match.groupValues[3]), names(match.groupValues[1]), statements.subList(index + 1, end), declaration),
            )
            // Skips the closing end. When the body stopped at the next function or at the end of
            // the list, scanning resumes right there.
            index = if (end < statements.size && keyword(statements[end]) == "end") end + 1 else end
        }
        return script
    }

    /** Parses statements from [start] until one of [stops]; returns the nodes and the index reached. */
    private fun parseBlock(statements: List<SourceStatement>, start: Int, stops: Set<String>): Pair<List<Node>, Int> {
        val nodes = mutableListOf<Node>()
        var index = start
        while (index < statements.size) {
            val statement = statements[index]
            val word = keyword(statement)
            // A stop word ends the block without being consumed, so the caller can see which word
            // closed it.
            if (word != null && word in stops) return nodes to index
            when (word) {
                "if" -> {
                    val branches = mutableListOf<Pair<SourceStatement?, List<Node>>>()
                    var condition: SourceStatement? = statement
                    index += 1
                    while (true) {
                        // Each branch body runs up to the next elseif, else or end, and that
                        // closing statement becomes the next branch's condition. "if a", "x",
                        // "elseif b", "y", "else", "z", "end" gives the branches (a, x), (b, y)
                        // and (null, z).
                        val (body, next) = parseBlock(statements, index, setOf("elseif", "else", "end"))
                        branches += condition to body
                        // Running out of statements before a closing word is a missing-end error
                        // at the if.
                        val closing = statements.getOrNull(next) ?: unclosed(statement)
                        index = next + 1
                        when (keyword(closing)) {
                            "elseif" -> condition = closing
                            "else" -> condition = null
                            else -> break
                        }
                    }
                    nodes += Node.If(branches)
                }
                "for", "while" -> {
                    val (body, next) = parseBlock(statements, index + 1, setOf("end"))
                    // next equal to the list size means no end was found.
                    if (next >= statements.size) unclosed(statement)
                    nodes += if (word == "for") Node.For(statement, body) else Node.While(statement, body)
                    index = next + 1
                }
                "switch" -> {
                    val cases = mutableListOf<Pair<SourceStatement?, List<Node>>>()
                    // Statements between switch and the first case are parsed and then discarded.
                    var (_, next) = parseBlock(statements, index + 1, setOf("case", "otherwise", "end"))
                    while (true) {
                        val label = statements.getOrNull(next) ?: unclosed(statement)
                        if (keyword(label) == "end") break
                        val (body, after) = parseBlock(statements, next + 1, setOf("case", "otherwise", "end"))
                        // otherwise is stored with a null label, which matches any subject.
                        cases += (if (keyword(label) == "case") label else null) to body
                        next = after
                    }
                    nodes += Node.Switch(statement, cases)
                    index = next + 1
                }
                "end", "elseif", "else", "case", "otherwise" -> throw MatlabExecutionException.syntax(
                    "多余的 $word", "Unexpected '$word'", statement.line, statement.column,
                )
                else -> {
                    nodes += Node.Simple(statement)
                    index += 1
                }
            }
        }
        return nodes to index
    }

    private fun unclosed(statement: SourceStatement): Nothing = throw MatlabExecutionException.syntax(
        "${keyword(statement)} 语句缺少 end", "Missing 'end'", statement.line, statement.column,
    )

    // ---- execution ----

    private suspend fun run(nodes: List<Node>) {
        for (node in nodes) {
            // Checked before every statement, so a cancelled coroutine stops a long script between
            // statements.
            currentCoroutineContext().ensureActive()
            when (node) {
                is Node.Simple -> executeSimple(node.statement)
                is Node.If -> node.branches.firstOrNull { (condition, _) ->
                    condition == null || isTrue(evaluateAfterKeyword(condition))
                }?.let { run(it.second) }
                is Node.For -> executeFor(node)
                is Node.While -> while (isTrue(evaluateAfterKeyword(node.statement))) {
                    if (!loopBody(node.body)) break
                }
                is Node.Switch -> {
                    // The subject is evaluated once. Labels are evaluated in order until one
                    // matches, so the labels after the match are never evaluated.
                    val subject = evaluateAfterKeyword(node.statement)
                    node.cases.firstOrNull { (label, _) -> label == null || matches(subject, evaluateAfterKeyword(label)) }
                        ?.let { run(it.second) }
                }
            }
        }
    }

    /** Runs one pass of a loop body; false when break ends the loop. */
    private suspend fun loopBody(body: List<Node>): Boolean {
        // Also checked on every pass, so a loop with an empty body, which never reaches run's
        // check, can still be cancelled.
        currentCoroutineContext().ensureActive()
        try {
            run(body)
        } catch (_: LoopBreak) {
            return false
        } catch (_: LoopContinue) {
        }
        return true
    }

    private suspend fun executeFor(node: Node.For) {
        val statement = node.statement
        // "for k = 1:3" leaves "k = 1:3". Parentheses around the whole header, as in "for (k =
        // 1:3)", are removed.
        val text = statement.text.removePrefix("for").trim().removeSurrounding("(", ")")
        // offset locates the header inside the statement, so error columns in the range point into
        // the original source.
        val offset = statement.text.indexOf(text)
        val equals = topLevelEquals(text)
        // An equals of 0 or -1 leaves an empty name, which the check below rejects.
        val name = if (equals > 0) text.substring(0, equals).trim() else ""
        if (!IDENTIFIER.matches(name)) {
            throw MatlabExecutionException.syntax("for 循环需要“变量 = 范围”", "Invalid for loop", statement.line, statement.column)
        }
        val range = evaluate(text.substring(equals + 1), statement.line, statement.column + offset + equals + 1)
        // A numeric range iterates over its columns, each as a rows×1 vector, so [1 2; 3 4] gives
        // [1;3] and then [2;4]. Data is row-major, with element (r, c) at r*columns+c. Text yields
        // one character per pass, and any other value yields no passes.
        val items: List<MatlabValue> = when (range) {
            is MatlabValue.Numeric -> {
                val matrix = range.matrix
                (0 until matrix.columns).map { column ->
                    MatlabValue.Numeric(
                        NumericMatrix(
                            matrix.rows, 1,
                            DoubleArray(matrix.rows) { matrix[it, column] },
                            matrix.isLogical,
                            matrix.imaginary?.let { imaginary -> DoubleArray(matrix.rows) { imaginary[it * matrix.columns + column] } },
                        ),
                    )
                }
            }
            is MatlabValue.Text -> range.text.map { MatlabValue.Text(it.toString()) }
            else -> emptyList()
        }
        for (item in items) {
            // The loop variable is written into the current scope and keeps its last value after
            // the loop.
            scope[name] = item
            if (!loopBody(node.body)) break
        }
    }

    private suspend fun executeSimple(statement: SourceStatement) {
        val text = statement.text
        when (keyword(statement)) {
            "break" -> throw LoopBreak()
            "continue" -> throw LoopContinue()
            "return" -> throw ScriptReturn()
        }
        // Command syntax such as "hold on" or "clear a b" passes each word as a text argument.
        // Only the listed names qualify, and "hold = 3" does not match because the word class
        // excludes =.
        COMMAND.matchEntire(text)?.let { match ->
            val words = match.groupValues[2].trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            callFunction(match.groupValues[1], words.map { MatlabValue.Text(it) }, statement.line, statement.column)
            return
        }
        // A bare name that is neither a variable nor a constant is a call with no arguments, such
        // as clc or a user function. Its result, if there is one, is stored as ans.
        if (IDENTIFIER.matches(text) && text !in scope && text !in CONSTANTS) {
            val value = callFunction(text, emptyList(), statement.line, statement.column)
            if (value != MatlabValue.Empty) show("ans", value, statement.suppressed)
            return
        }
        val equals = topLevelEquals(text)
        if (equals < 0) {
            val value = evaluate(text, statement.line, statement.column)
            // A bare variable or constant is shown under its own name and does not set ans, so
            // "pi" prints "pi = 3.1416".
            if (IDENTIFIER.matches(text)) {
                if (!statement.suppressed) output(display(text, value))
            } else if (value != MatlabValue.Empty) {
                show("ans", value, statement.suppressed)
            }
            return
        }
        val target = text.substring(0, equals).trim()
        // The column just past =, so errors in the right side point at their own position.
        val rightColumn = statement.column + equals + 1
        val right = text.substring(equals + 1)
        when {
            IDENTIFIER.matches(target) -> {
                val value = evaluate(right, statement.line, rightColumn)
                // Assigning from a call with no result, such as "x = disp(1)", is an error.
                if (value == MatlabValue.Empty) noValue(statement)
                show(target, value, statement.suppressed)
            }
            target.startsWith("[") && target.endsWith("]") -> assignOutputs(statement, target, right, rightColumn)
            // For a target like "a(2) = 5", assignIndexed updates scope and then the whole
            // variable is shown.
            INDEXED.matches(target) -> {
                val value = evaluate(right, statement.line, rightColumn)
                if (value == MatlabValue.Empty) noValue(statement)
                assignIndexed(target, value, scope, statement.line, statement.column, IndexedAssignmentFunctionCaller(this)::invoke)
                val name = target.substringBefore('(').trim()
                if (!statement.suppressed) output(display(name, scope.getValue(name)))
            }
            else -> throw MatlabExecutionException.syntax("赋值目标无效：$target", "Invalid assignment target", statement.line, statement.column)
        }
    }

    private fun noValue(statement: SourceStatement): Nothing = throw MatlabExecutionException.runtime(
        "该表达式没有返回值，不能用于赋值", "Expression produced no value", statement.line, statement.column,
    )

    private suspend fun assignOutputs(statement: SourceStatement, target: String, right: String, rightColumn: Int) {
        // "[a, ~, c]" gives a, ~ and c. ~ takes its value but is never stored.
        val names = target.trim('[', ']').split(',', ' ').filter { it.isNotBlank() }
        // The trimmed right side must match name(args) as a whole.
        val call = CALL.matchEntire(right.trim()) ?: throw MatlabExecutionException.syntax(
            "多返回值赋值的右侧必须是函数调用", "Expected function call", statement.line, rightColumn,
        )
        val name = call.groupValues[1]
        val argumentsText = call.groupValues[2]
        // The column just past '(' so that each argument's errors report its own position.
        val argumentsColumn = rightColumn + right.indexOf('(') + 1
        val arguments = splitArguments(argumentsText).map { (piece, start) ->
            evaluate(piece, statement.line, argumentsColumn + start)
        }
        val function = userFunctions[name]
        // A user function is asked for exactly names.size outputs. A builtin name that is not
        // known yields null and the error below.
        val values = if (function != null) {
            callUser(function, arguments, names.size, statement.line, rightColumn)
        } else {
            callNumericBuiltinOutputs(name, arguments, statement.line, rightColumn, names.size)
                ?: throw MatlabExecutionException.runtime("未定义的函数：$name", "Undefined function '$name'", statement.line, rightColumn)
        }
        // zip stops at the shorter list, so names beyond the values returned stay unset.
        names.zip(values).forEach { (variable, value) ->
            if (variable != "~") show(variable, value, statement.suppressed)
        }
    }

    /**
     * The value is stored before the suppression check, so a suppressed assignment is still kept.
     */
    private suspend fun show(name: String, value: MatlabValue, suppressed: Boolean) {
        scope[name] = value
        if (!suppressed) output(display(name, value))
    }

    /**
     * Each expression gets a new parser bound to the current scope. Function names it meets come
     * back through callFunction.
     */
    private suspend fun evaluate(text: String, line: Int, column: Int): MatlabValue =
        ExpressionParser(text, line, column, scope, ExpressionFunctionCaller(this)::invoke).parse()

    /**
     * The keyword is cut off before evaluating: "while x < 3" evaluates " x < 3" starting at
     * column + 5. Nothing after the keyword is a syntax error.
     */
    private suspend fun evaluateAfterKeyword(statement: SourceStatement): MatlabValue {
        val word = keyword(statement).orEmpty()
        val rest = statement.text.substring(word.length)
        if (rest.isBlank()) {
            throw MatlabExecutionException.syntax("$word 后缺少表达式", "Missing expression after '$word'", statement.line, statement.column)
        }
        return evaluate(rest, statement.line, statement.column + word.length)
    }

    /** MATLAB truth: nonempty and every element nonzero. */
    private fun isTrue(value: MatlabValue): Boolean = when (value) {
        is MatlabValue.Numeric -> value.matrix.data.isNotEmpty() &&
            value.matrix.data.indices.all { value.matrix.data[it] != 0.0 || value.matrix.imaginaryAt(it) != 0.0 }
        is MatlabValue.Text -> value.text.isNotEmpty() && value.text.all { it.code != 0 }
        else -> false
    }

    /**
     * Text matches only equal text. A numeric subject must be scalar and matches if any label
     * element equals it in both parts, so label [1 2 3] matches subject 2. Text and numbers never
     * match each other.
     */
    private fun matches(subject: MatlabValue, label: MatlabValue): Boolean = when {
        subject is MatlabValue.Text && label is MatlabValue.Text -> subject.text == label.text
        subject is MatlabValue.Numeric && label is MatlabValue.Numeric ->
            subject.matrix.isScalar && label.matrix.data.indices.any {
                label.matrix.data[it] == subject.matrix.data[0] && label.matrix.imaginaryAt(it) == subject.matrix.imaginaryAt(0)
            }
        else -> false
    }

    // ---- calls ----

    suspend fun callFunction(name: String, args: List<MatlabValue>, line: Int, column: Int): MatlabValue {
        // Lookup order is user functions, then interpreter builtins, then numeric builtins, so a
        // user function hides a builtin of the same name. At most one output is requested here,
        // and a function with none gives Empty.
        userFunctions[name]?.let { function ->
            return callUser(function, args, if (function.outputs.isEmpty()) 0 else 1, line, column).firstOrNull()
                ?: MatlabValue.Empty
        }
        // A builtin returns null for a name it does not handle, which passes lookup on to the next
        // stage.
        callInterpreterBuiltin(name, args, line, column)?.let { return it }
        return callNumericBuiltin(name, args, line, column)
            ?: throw MatlabExecutionException.runtime("未定义的函数或变量：$name", "Undefined function or variable '$name'", line, column)
    }

    private suspend fun callUser(function: UserFunction, args: List<MatlabValue>, outputs: Int, line: Int, column: Int): List<MatlabValue> {
        // Fewer arguments than inputs is allowed; the missing inputs are simply absent from the
        // local scope.
        if (args.size > function.inputs.size) {
            throw MatlabExecutionException.runtime("${function.name} 的输入参数过多", "Too many input arguments", line, column)
        }
        if (outputs > function.outputs.size) {
            throw MatlabExecutionException.runtime("${function.name} 的输出参数过多", "Too many output arguments", line, column)
        }
        // Deep recursion becomes a resource error at depth 64 rather than running on.
        if (callDepth >= MAX_CALL_DEPTH) {
            throw MatlabExecutionException.resource("函数递归层数超过限制", "Maximum recursion depth exceeded", line, column)
        }
        val local = LinkedHashMap<String, MatlabValue>()
        function.inputs.zip(args).forEach { (name, value) -> local[name] = value }
        val saved = scope
        scope = local
        callDepth += 1
        try {
            // The body is parsed again on every call. A return inside it ends only this call.
            run(parseBlock(function.body, 0, emptySet()).first)
        } catch (_: ScriptReturn) {
        } finally {
            // finally restores the caller's scope and depth even when the body throws.
            scope = saved
            callDepth -= 1
        }
        // Only the requested outputs are read back, so asking for one of [a, b] needs only a. A
        // requested output that was never assigned is an error.
        return function.outputs.take(outputs).map { name ->
            local[name] ?: throw MatlabExecutionException.runtime(
                "${function.name} 未给输出参数 $name 赋值", "Output argument '$name' not assigned", line, column,
            )
        }
    }

    /**
     * Handles printing, formatting, figure and workspace commands. It returns null for unknown
     * names so callFunction can try the numeric builtins, sprintf's text for sprintf, and Empty
     * for every other name it handles.
     */
    private suspend fun callInterpreterBuiltin(name: String, args: List<MatlabValue>, line: Int, column: Int): MatlabValue? {
        fun text(index: Int) = (args.getOrNull(index) as? MatlabValue.Text)?.text
        fun word(index: Int) = text(index)?.lowercase(Locale.ROOT)
        when (name) {
            "disp" -> {
                // disp takes exactly one argument.
                val value = args.singleOrNull() ?: fail("disp 需要一个参数", line, column)
                output(
                    when (value) {
                        is MatlabValue.Text -> value.text + "\n"
                        is MatlabValue.Numeric -> when {
                            // An empty matrix prints nothing, and a scalar prints trimmed, so
                            // disp(3) prints "3".
                            value.matrix.data.isEmpty() -> ""
                            value.matrix.isScalar -> formatElement(value.matrix, 0, 0).trim() + "\n"
                            else -> formatMatrix(value.matrix) + "\n"
                        }
                        else -> display("", value).removePrefix(" = ")
                    },
                )
            }
            "fprintf" -> {
                // A leading number followed by more arguments is dropped, so fprintf(1, 'x') and
                // fprintf('x') print the same thing.
                val rest = if (args.firstOrNull() is MatlabValue.Numeric && args.size > 1) args.drop(1) else args
                val format = (rest.firstOrNull() as? MatlabValue.Text)?.text ?: fail("fprintf 需要格式字符串", line, column)
                output(formatPrintf(format, rest.drop(1)))
            }
            "sprintf" -> {
                val format = text(0) ?: fail("sprintf 需要格式字符串", line, column)
                return MatlabValue.Text(formatPrintf(format, args.drop(1)))
            }
            "plot" -> plot(args, line, column)
            "figure" -> {
                // figure(n) selects or creates figure n, truncated to an integer. Without a number
                // a new figure is made, numbered one past the highest, for example 3 when 1 and 2
                // exist.
                val number = (args.firstOrNull() as? MatlabValue.Numeric)?.matrix?.data?.firstOrNull()?.toInt()
                    ?: ((figures.maxOfOrNull { it.number } ?: 0) + 1)
                figure = figures.firstOrNull { it.number == number } ?: MutablePlot(number = number).also { figures += it }
            }
            "hold" -> currentFigure().held = when (word(0)) {
                "on" -> true
                "off" -> false
                else -> !currentFigure().held
            }
            "grid" -> currentFigure().gridVisible = when (word(0)) {
                "on" -> true
                "off" -> false
                else -> !currentFigure().gridVisible
            }
            "title" -> currentFigure().title = text(0) ?: fail("title 需要文本参数", line, column)
            "xlabel" -> currentFigure().xLabel = text(0) ?: fail("xlabel 需要文本参数", line, column)
            "ylabel" -> currentFigure().yLabel = text(0) ?: fail("ylabel 需要文本参数", line, column)
            "legend" -> {
                val plot = currentFigure()
                when (word(0)) {
                    "off" -> plot.legendVisible = false
                    "show", "on" -> plot.legendVisible = true
                    else -> {
                        // Labels name the series in order. Labels beyond the number of series are
                        // ignored, and a non-text label for an existing series fails.
                        args.forEachIndexed { index, label ->
                            val series = plot.series.getOrNull(index) ?: return@forEachIndexed
                            series.name = (label as? MatlabValue.Text)?.text ?: fail("legend 的标签必须是文本", line, column)
                        }
                        plot.legendVisible = true
                    }
                }
            }
            "axis" -> {
                val plot = currentFigure()
                val limits = (args.firstOrNull() as? MatlabValue.Numeric)?.matrix
                if (limits != null) {
                    // A numeric argument fixes both ranges from its first four elements. "auto"
                    // clears them, and any other word does nothing.
                    if (limits.data.size < 4) fail("axis 需要 [xmin xmax ymin ymax]", line, column)
                    plot.xLimits = limits.data[0]..limits.data[1]
                    plot.yLimits = limits.data[2]..limits.data[3]
                    plot.autoLimits = false
                } else if (word(0) == "auto") {
                    plot.xLimits = null
                    plot.yLimits = null
                    plot.autoLimits = true
                }
            }
            "xlim", "ylim" -> {
                val limits = (args.firstOrNull() as? MatlabValue.Numeric)?.matrix
                // xlim and ylim need exactly two elements.
                if (limits == null || limits.data.size != 2) fail("$name 需要 [min max]", line, column)
                if (name == "xlim") currentFigure().xLimits = limits.data[0]..limits.data[1]
                else currentFigure().yLimits = limits.data[0]..limits.data[1]
            }
            "close" -> {
                // Clears every figure, so no earlier plot is reported.
                figures.clear()
                figure = null
            }
            "clc" -> Unit
            "clear", "clearvars" -> {
                // clear with no names, or only "all", empties the current scope. Inside a function
                // that is only the local map.
                val names = args.mapNotNull { (it as? MatlabValue.Text)?.text }.filter { it != "all" }
                if (names.isEmpty()) scope.clear() else names.forEach { scope.remove(it) }
            }
            "who" -> output(scope.keys.joinToString("  ", postfix = "\n"))
            "whos" -> output(scope.entries.joinToString("\n", "Name\tSize\tClass\n", "\n", transform = WhosEntryFormatter))
            else -> return null
        }
        return MatlabValue.Empty
    }

    /**
     * The same text is passed in both message slots.
     */
    private fun fail(message: String, line: Int, column: Int): Nothing =
        throw MatlabExecutionException.runtime(message, message, line, column)

    /**
     * Creates a figure on first use, numbered one past the highest, so plotting before any figure
     * call uses figure 1.
     */
    private fun currentFigure(): MutablePlot =
        figure ?: MutablePlot(number = (figures.maxOfOrNull { it.number } ?: 0) + 1).also {
            figures += it
            figure = it
        }

    private fun plot(args: List<MatlabValue>, line: Int, column: Int) {
        val plot = currentFigure()
        // Without hold, every plot call clears the figure's earlier series.
        if (!plot.held) plot.series.clear()
        var index = 0
        if (args.isEmpty()) fail("plot 需要数据参数", line, column)
        // Arguments are taken in groups: data, optional second data, optional style. plot(x, y,
        // 'r--', z) gives the series (x, y, 'r--') and then z alone.
        while (index < args.size) {
            val first = (args[index] as? MatlabValue.Numeric)?.matrix ?: fail("plot 的数据参数必须是数值", line, column)
            val second = (args.getOrNull(index + 1) as? MatlabValue.Numeric)?.matrix
            index += if (second != null) 2 else 1
            val style = (args.getOrNull(index) as? MatlabValue.Text)?.text
            if (style != null) index += 1
            val (x, y) = when {
                // Two data arguments plot the real parts against each other. One complex argument
                // plots imaginary against real. One real argument plots against 1..n, so [4 5 6]
                // gives (1,4), (2,5), (3,6).
                second != null -> first.realPart().columnMajorValues().toList() to second.realPart().columnMajorValues().toList()
                first.isComplex -> first.realPart().columnMajorValues().toList() to first.imaginaryPart().columnMajorValues().toList()
                else -> List(first.data.size) { (it + 1).toDouble() } to first.columnMajorValues().toList()
            }
            if (x.size != y.size) fail("plot 的 x 与 y 向量长度必须相同", line, column)
            // parsePlotStyle also receives a null style when none was given.
            val (lineStyle, marker) = parsePlotStyle(style, line, column)
            plot.series += MutableSeries(
                x = x,
                y = y,
                color = styleColor(style, plot.series.size),
                lineStyle = lineStyle,
                marker = marker,
            )
        }
    }

    // ---- text ----

    private fun display(name: String, value: MatlabValue): String = when (value) {
        is MatlabValue.Numeric -> when {
            // An empty matrix shows "[]". A scalar goes on the name's line, as in "x = 5", and a
            // matrix goes below the name.
            value.matrix.data.isEmpty() -> "$name = []\n"
            value.matrix.isScalar -> "$name = ${formatElement(value.matrix, 0, 0).trim()}\n"
            else -> "$name =\n${formatMatrix(value.matrix)}\n"
        }
        is MatlabValue.Text -> "$name = '${value.text}'\n"
        is MatlabValue.Function -> "$name = function_handle\n"
        MatlabValue.Empty -> "$name = []\n"
    }

    /**
     * MatrixRowFormatter's output is split into lines again, so every line, even from a multi-line
     * row, gets the four-space indent.
     */
    private fun formatMatrix(matrix: NumericMatrix): String =
        (0 until matrix.rows).joinToString("\n", transform = MatrixRowFormatter(matrix, this))
            .lines().joinToString("\n") { "    $it" }

    /**
     * One element in the style shared by its whole matrix: integers when every element is whole,
     * else four decimals (exponent form for very large or small magnitudes), padded to the widest.
     */
    fun formatElement(matrix: NumericMatrix, row: Int, column: Int): String {
        val cached = formatCache
        // The cache compares with ===, so it hits only when the same matrix object is formatted
        // again; an equal but distinct matrix is computed anew.
        val (style, width) = if (cached != null && cached.first === matrix) cached.second else {
            // Both real and imaginary parts decide the style. NaN and Inf are left out here
            // because elementText prints them by name.
            val finite = matrix.data.filter { it.isFinite() } + (matrix.imaginary?.filter { it.isFinite() } ?: emptyList())
            val largest = finite.maxOfOrNull { abs(it) } ?: 0.0
            // smallest falls back to 1.0 when no finite value is nonzero, so all-zero data never
            // forces exponent form.
            val smallest = finite.filter { it != 0.0 }.minOfOrNull { abs(it) } ?: 1.0
            // [1 2 300] gives %.0f and [0.5 2] gives %.4f (0.5000). [1e-5 1] gives %.4e because
            // the smallest is below 1e-4, as do whole numbers of 1e10 or more. Complex data is
            // never printed as integers.
            val style = when {
                !matrix.isComplex && finite.all { it == Math.rint(it) } && largest < 1e10 -> "%.0f"
                largest >= 1e5 || smallest < 1e-4 -> "%.4e"
                else -> "%.4f"
            }
            // The widest element text sets the padding, so a matrix's columns line up.
            val width = matrix.data.indices.maxOfOrNull { elementText(matrix, it, style).length } ?: 0
            (style to width).also { formatCache = matrix to it }
        }
        return elementText(matrix, row * matrix.columns + column, style).padStart(width)
    }

    private fun elementText(matrix: NumericMatrix, index: Int, style: String): String {
        fun number(value: Double): String = when {
            value.isNaN() -> "NaN"
            value.isInfinite() -> if (value > 0) "Inf" else "-Inf"
            // Zero prints as "0" in every style, so [0 0.5] gives "0" and "0.5000" before padding.
            value == 0.0 -> "0"
            else -> String.format(Locale.US, style, value)
        }
        if (!matrix.isComplex) return number(matrix.data[index])
        val imaginary = matrix.imaginaryAt(index)
        // Negative zero counts as negative because 1.0 / -0.0 is -Infinity, so it prints with "-".
        val sign = if (imaginary < 0 || (imaginary == 0.0 && 1.0 / imaginary < 0)) "-" else "+"
        val magnitude = abs(imaginary)
        // A zero imaginary part is formatted in the style rather than as "0", so under %.4f it
        // reads "3.0000 + 0.0000i".
        val imaginaryText = if (magnitude == 0.0) String.format(Locale.US, style, 0.0) else number(magnitude)
        return "${number(matrix.data[index])} $sign ${imaginaryText}i"
    }

    /** MATLAB's fprintf/sprintf: escapes, %d %i %u %f %e %g %s %c with flags, width and precision, reused over the arguments. */
    private fun formatPrintf(format: String, args: List<MatlabValue>): String {
        val template = unescape(format)
        // All arguments are flattened into one queue: numbers column by column, each text as a
        // single item. Handles and Empty add nothing.
        val items = ArrayDeque<Any>()
        for (arg in args) when (arg) {
            is MatlabValue.Numeric -> arg.matrix.columnMajorValues().forEach { items.addLast(it) }
            is MatlabValue.Text -> items.addLast(arg.text)
            else -> Unit
        }
        val out = StringBuilder()
        // Counts the conversions that take a value. The template repeats while items remain and
        // there is at least one such conversion, so fprintf('%d\n', [1 2 3]) prints three lines.
        val conversions = PRINTF.findAll(template).filter { it.value != "%%" }.count()
        do {
            var last = 0
            for (match in PRINTF.findAll(template)) {
                out.append(template, last, match.range.first)
                last = match.range.last + 1
                if (match.value == "%%") { out.append('%'); continue }
                // Once the given arguments are used up, output stops at this conversion.
                // sprintf('%d, %d\n', 1, 2, 3) therefore gives "1, 2\n3, ".
                if (items.isEmpty() && args.isNotEmpty()) return out.toString()
                val item = items.removeFirstOrNull()
                val flags = match.groupValues[1]
                val width = match.groupValues[2]
                val precision = match.groupValues[3]
                val conversion = match.groupValues[4]
                out.append(
                    when {
                        // Reached only when no arguments were passed. Each conversion prints
                        // nothing and the template runs once, so sprintf('a%db') gives "ab".
                        item == null -> ""
                        // Text items always print as strings whatever the conversion. Numbers
                        // under %s or %c go through number, so whole values have no decimal point.
                        // The 0 flag is removed because Java's %s does not accept it.
                        conversion == "s" || conversion == "c" || item is String -> {
                            val text = if (item is Double) number(item) else item.toString()
                            String.format(Locale.US, "%${flags.replace("0", "")}${width}${precision}s", text)
                        }
                        // %d, %i and %u print whole finite numbers as integers. A fraction
                        // switches to %e, so sprintf('%d', 1.5) gives "1.500000e+00".
                        conversion in "diu" && (item as Double) == Math.rint(item) && item.isFinite() ->
                            String.format(Locale.US, "%${flags}${width}d", item.toLong())
                        conversion in "diu" -> String.format(Locale.US, "%${flags}${width}${precision}e", item)
                        // %g goes through trimG, so Java's "0.500000" becomes "0.5".
                        conversion == "g" || conversion == "G" -> trimG(String.format(Locale.US, "%${flags}${width}${precision.ifEmpty { "" }}$conversion", item))
                        else -> String.format(Locale.US, "%${flags}${width}${precision}$conversion", item)
                    },
                )
            }
            // Text after the last conversion closes each pass.
            out.append(template, last, template.length)
        } while (items.isNotEmpty() && conversions > 0)
        return out.toString()
    }

    /**
     * Whole finite values print without ".0", so 3.0 gives "3"; other values use toString, so 2.5
     * gives "2.5".
     */
    private fun number(value: Double): String =
        if (value == Math.rint(value) && value.isFinite()) value.toLong().toString() else value.toString()

    /** Java's %g keeps trailing zeros; C's (and MATLAB's) drops them. */
    private fun trimG(text: String): String {
        val exponent = text.indexOfFirst { it == 'e' || it == 'E' }
        val mantissa = if (exponent >= 0) text.substring(0, exponent) else text
        // "1.50000e+10" keeps its exponent and becomes "1.5e+10". A mantissa without a point is
        // left unchanged.
        val trimmed = if ('.' in mantissa) mantissa.trimEnd('0').trimEnd('.') else mantissa
        return trimmed + if (exponent >= 0) text.substring(exponent) else ""
    }

    /**
     * Converts \n, \t, \r and \\. Any other backslash pair is kept as both characters, and a
     * trailing lone backslash is kept too.
     */
    private fun unescape(text: String): String {
        val out = StringBuilder()
        var index = 0
        while (index < text.length) {
            val ch = text[index]
            if (ch == '\\' && index + 1 < text.length) {
                when (text[index + 1]) {
                    'n' -> out.append('\n')
                    't' -> out.append('\t')
                    'r' -> out.append('\r')
                    '\\' -> out.append('\\')
                    else -> out.append(ch).append(text[index + 1])
                }
                index += 2
            } else {
                out.append(ch)
                index += 1
            }
        }
        return out.toString()
    }

    private fun variableInfo(name: String, value: MatlabValue): VariableInfo = when (value) {
        is MatlabValue.Numeric -> {
            val matrix = value.matrix
            // Full cell values are sent only for matrices up to 100×100 holding at most 4000
            // elements. Larger ones get null values.
            val small = matrix.rows <= 100 && matrix.columns <= 100 && matrix.data.size <= 4_000
            VariableInfo(
                name = name,
                type = when {
                    matrix.isLogical -> "logical"
                    matrix.isComplex -> "double (complex)"
                    else -> "double"
                },
                dimensions = listOf(matrix.rows, matrix.columns),
                preview = when {
                    matrix.data.isEmpty() -> "[]"
                    matrix.isScalar -> formatElement(matrix, 0, 0).trim()
                    // Up to 12 elements are previewed inline with rows joined by "; ", as in "[1
                    // 2; 3 4]". Larger matrices show only their size.
                    matrix.data.size <= 12 -> (0 until matrix.rows).joinToString("; ", "[", "]") { row ->
                        (0 until matrix.columns).joinToString(" ") { formatElement(matrix, row, it).trim() }
                    }
                    else -> "${matrix.rows}×${matrix.columns} double"
                },
                values = if (small) List(matrix.rows) { row -> List(matrix.columns) { formatElement(matrix, row, it).trim().take(256) } } else null,
            )
        }
        is MatlabValue.Text -> VariableInfo(name, "char", listOf(1, value.text.length), "'${value.text.take(200)}'")
        is MatlabValue.Function -> VariableInfo(name, "function_handle", listOf(1, 1), "@(…)")
        // Empty is reported as a 0×0 double.
        MatlabValue.Empty -> VariableInfo(name, "double", listOf(0, 0), "[]")
    }

    companion object {
        private const val MAX_CALL_DEPTH = 64
        private val OPENERS = setOf("if", "for", "while", "switch", "function")
        /**
         * The lookahead keeps names that begin with a keyword, such as "endValue" or "format",
         * from being read as that keyword.
         */
        private val KEYWORD = Regex("^(if|elseif|else|end|for|while|switch|case|otherwise|break|continue|return|function)(?![A-Za-z0-9_])")
        /**
         * Groups are the outputs (a bracket list or one name), the function name and the parameter
         * text. "function [s, p] = f(x, y)" gives "[s, p]", "f" and "x, y".
         */
        private val FUNCTION = Regex("function\\s+(?:(\\[[^\\]]*\\]|[A-Za-z]\\w*)\\s*=\\s*)?([A-Za-z]\\w*)\\s*(?:\\(([^)]*)\\))?\\s*")
        private val IDENTIFIER = Regex("[A-Za-z]\\w*")
        private val INDEXED = Regex("[A-Za-z]\\w*\\s*\\(.*\\)")
        private val CALL = Regex("([A-Za-z]\\w*)\\s*\\((.*)\\)")
        private val COMMAND = Regex("(hold|grid|clear|clearvars|clc|close|figure|axis|legend|who|whos)\\s+([A-Za-z][\\w ]*)")
        /**
         * These names are evaluated as expressions rather than called when they stand alone.
         */
        private val CONSTANTS = setOf("pi", "i", "j", "Inf", "inf", "NaN", "nan", "e", "true", "false")
        /**
         * Groups are flags, width, precision with its dot, and conversion, so "%-5.2f" gives "-",
         * "5", ".2" and "f". "%%" matches with empty groups.
         */
        private val PRINTF = Regex("%%|%([-+ 0#]*)(\\d*)((?:\\.\\d+)?)([diuoxXfFeEgGcs])")

        /** Index of the assignment '=' outside brackets and strings, or -1. */
        fun topLevelEquals(text: String): Int {
            var depth = 0
            var quoted = false
            for (index in text.indices) {
                val ch = text[index]
                if (quoted) {
                    if (ch == '\'') quoted = false
                    continue
                }
                when (ch) {
                    '\'' -> {
                        // A quote opens a string only where no value comes before it. After a
                        // letter, digit, _, closing bracket, '.' or another quote it is a
                        // transpose. So "'x=1'" gives -1, while in "b = a'" the = at 2 is found
                        // first.
                        val previous = text.substring(0, index).lastOrNull { !it.isWhitespace() }
                        if (previous == null || !(previous.isLetterOrDigit() || previous in "_)]}.'")) quoted = true
                    }
                    '(', '[', '{' -> depth += 1
                    ')', ']', '}' -> depth -= 1
                    '=' -> if (depth == 0 &&
                        text.getOrNull(index + 1) != '=' &&
                        text.getOrNull(index - 1) !in setOf('=', '<', '>', '~')
                    ) return index
                }
            }
            return -1
        }

        /** Splits call arguments at top-level commas, keeping each piece's start offset. */
        fun splitArguments(text: String): List<Pair<String, Int>> {
            // Blank text gives no arguments, so f() has none. Any other text yields at least one
            // piece.
            if (text.isBlank()) return emptyList()
            val pieces = mutableListOf<Pair<String, Int>>()
            var depth = 0
            var quoted = false
            var start = 0
            text.forEachIndexed { index, ch ->
                when {
                    quoted -> if (ch == '\'') quoted = false
                    // Uses the same transpose rule as topLevelEquals to decide whether a quote
                    // opens a string.
                    ch == '\'' -> quoted = text.substring(0, index).lastOrNull { !it.isWhitespace() }?.let { it.isLetterOrDigit() || it in "_)]}.'" } != true
                    ch in "([{" -> depth += 1
                    ch in ")]}" -> depth -= 1
                    ch == ',' && depth == 0 -> {
                        // Offsets are relative to text and pieces keep their spaces: "a, f(b, c)"
                        // gives ("a", 0) and (" f(b, c)", 2).
                        pieces += text.substring(start, index) to start
                        start = index + 1
                    }
                }
            }
            pieces += text.substring(start) to start
            return pieces
        }
    }
}

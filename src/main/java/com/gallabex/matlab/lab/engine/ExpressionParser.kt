/*
 * Parses one MATLAB-style expression by recursive descent into an Expr tree and evaluates that
 * tree against a map of named values, passing names it cannot resolve to the functions callback.
 * The precedence chain runs from logicalOr down to primary and threads a matrixElement flag, so
 * whitespace inside square brackets separates elements. Evaluation is a suspend tree walk that
 * checks for coroutine cancellation at every node. Indexing builds a Selection, which
 * readSelection uses for reads and assignIndexed uses for deletion or replacement. All parsing
 * methods share one token cursor that is never reset, so each instance serves a single parse or
 * assignIndexed call; errors carry the line and a column of baseColumn plus the token offset.
 */
package com.gallabex.matlab.lab.engine

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.math.E
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.ulp

/**
 * line and baseColumn only position error messages and callback calls. workspace is read by parse,
 * while assignIndexed works on the mutable map it is given. The functions callback receives the
 * name, the already evaluated arguments, and the line and column of the name.
 */
internal class ExpressionParser(
    expression: String,
    private val line: Int,
    private val baseColumn: Int,
    private val workspace: Map<String, MatlabValue>,
    private val functions: suspend (String, List<MatlabValue>, Int, Int) -> MatlabValue,
) {
    /**
     * Call covers both function calls and indexing, because which one applies depends on the
     * callee's value at evaluation time. Range has a null step when written as a:b, which
     * evaluates with step 1. Matrix holds rows, each a list of elements. All is a bare colon and
     * only has meaning as a whole index argument. Tokens are kept for error positions.
     */
    sealed class Expr {
        data class Literal(val value: MatlabValue) : Expr()
        data class Name(val token: Token) : Expr()
        data class Unary(val operator: Token, val operand: Expr) : Expr()
        data class Binary(val left: Expr, val operator: Token, val right: Expr) : Expr()
        data class Range(val start: Expr, val step: Expr?, val end: Expr, val token: Token) : Expr()
        data class Call(val callee: Expr, val arguments: List<Expr>, val token: Token) : Expr()
        data class Matrix(val blocks: List<List<Expr>>, val token: Token) : Expr()
        data class Anonymous(val parameters: List<String>, val body: Expr, val token: Token) : Expr()
        data class All(val token: Token) : Expr()
    }

    /**
     * indices are zero-based and already checked. rows and columns record the shape of the index
     * expression itself, which decides the output shape of single-subscript reads. all marks a
     * bare colon.
     */
    private data class IndexValues(val indices: IntArray, val rows: Int, val columns: Int, val logical: Boolean, val all: Boolean)
    /**
     * rows and columns are the shape of the value read, or for assignment the shape the source
     * must fill.
     */
    private data class Selection(val subscripts: List<IndexValues>, val rows: Int, val columns: Int)

    /**
     * The parsing methods rely on this list ending with an END token: advance stops there, and
     * peek reads tokens[current] without a range check.
     */
    private val tokens = MatlabLexer(expression, line, baseColumn).tokenize()
    /**
     * Cursor into tokens, advanced only by advance.
     */
    private var current = 0

    /**
     * The whole expression is parsed before anything is evaluated, so a trailing-token error is
     * raised before any function call runs.
     */
    suspend fun parse(): MatlabValue = evaluate(parseTree(), workspace)

    /**
     * Anything left before END is rejected. For example, "1 2" parses 1 and then fails with
     * "Unexpected token '2'".
     */
    private fun parseTree(): Expr = logicalOr().also {
        if (!check(TokenType.END)) syntax("表达式中有多余内容：${peek().lexeme}", "Unexpected token '${peek().lexeme}'")
    }

    /**
     * This is the lowest precedence level. Each level parses its operands with the next level down
     * and loops, so chains are left-associative. From loosest to tightest the order is: ||, &&, |,
     * &, comparisons, colon, + and -, the multiplicative operators, prefix operators, ^ and .^,
     * then postfix. matrixElement defaults to false, so parenthesized groups and call arguments,
     * which call this with no argument, ignore the bracket whitespace rule.
     */
    private fun logicalOr(matrixElement: Boolean = false): Expr {
        var expression = logicalAnd(matrixElement)
        while (match(TokenType.OR)) expression = Expr.Binary(expression, previous(), logicalAnd(matrixElement))
        return expression
    }

    private fun logicalAnd(matrixElement: Boolean): Expr {
        var expression = elementOr(matrixElement)
        while (match(TokenType.AND)) expression = Expr.Binary(expression, previous(), elementOr(matrixElement))
        return expression
    }

    /**
     * | binds tighter than && and looser than &, so a & b | c is (a & b) | c.
     */
    private fun elementOr(matrixElement: Boolean): Expr {
        var expression = elementAnd(matrixElement)
        while (match(TokenType.ELEMENT_OR)) expression = Expr.Binary(expression, previous(), elementAnd(matrixElement))
        return expression
    }

    private fun elementAnd(matrixElement: Boolean): Expr {
        var expression = comparison(matrixElement)
        while (match(TokenType.ELEMENT_AND)) expression = Expr.Binary(expression, previous(), comparison(matrixElement))
        return expression
    }

    /**
     * Comparisons chain left to right: 1 < 2 < 3 is (1 < 2) < 3, which compares true with 3.
     */
    private fun comparison(matrixElement: Boolean): Expr {
        var expression = colon(matrixElement)
        while (match(TokenType.LESS, TokenType.LESS_EQUAL, TokenType.GREATER, TokenType.GREATER_EQUAL, TokenType.EQUAL_EQUAL, TokenType.NOT_EQUAL)) {
            expression = Expr.Binary(expression, previous(), colon(matrixElement))
        }
        return expression
    }

    /**
     * This is not a loop. a:b:c becomes Range(a, b, c) with b as the step, and a fourth part, as
     * in 1:2:3:4, is left for parseTree to reject. Operands are parsed at the addition level, so
     * 1:n+1 means 1:(n+1), while 1:3 == x compares the whole range.
     */
    private fun colon(matrixElement: Boolean): Expr {
        val first = addition(matrixElement)
        if (!match(TokenType.COLON)) return first
        val colon = previous()
        val second = addition(matrixElement)
        return if (match(TokenType.COLON)) Expr.Range(first, second, addition(matrixElement), colon) else Expr.Range(first, null, second, colon)
    }

    /**
     * Outside brackets every + or - is binary. Inside brackets, a sign preceded by whitespace is
     * binary only if whitespace also follows it: [1 - 2] and [1-2] give -1, while [1 -2] gives two
     * elements. tokens[current + 1] exists because the sign token is not END.
     */
    private fun addition(matrixElement: Boolean): Expr {
        var expression = multiplication(matrixElement)
        // Inside a matrix literal, "a -b" starts a new element rather than subtracting.
        while (
            (check(TokenType.PLUS) || check(TokenType.MINUS)) &&
            (!matrixElement || !peek().leadingWhitespace || tokens[current + 1].leadingWhitespace)
        ) {
            // advance is used rather than match because both the token type and the whitespace
            // test must pass before anything is consumed.
            val operator = advance()
            expression = Expr.Binary(expression, operator, multiplication(matrixElement))
        }
        return expression
    }

    /**
     * Left-associative: 8/2*4 is (8/2)*4 = 16. There is no whitespace test at this level, so
     * inside brackets [1 *2] is still a product.
     */
    private fun multiplication(matrixElement: Boolean): Expr {
        var expression = unary(matrixElement)
        while (
            match(
                TokenType.STAR,
                TokenType.SLASH,
                TokenType.BACKSLASH,
                TokenType.DOT_STAR,
                TokenType.DOT_SLASH,
                TokenType.DOT_BACKSLASH,
            )
        ) {
            expression = Expr.Binary(expression, previous(), unary(matrixElement))
        }
        return expression
    }

    /**
     * This level sits above power, so -2^2 parses as -(2^2) = -4. Recursion allows stacked
     * prefixes such as --x or ~~x.
     */
    private fun unary(matrixElement: Boolean): Expr = if (match(TokenType.PLUS, TokenType.MINUS, TokenType.NOT)) {
        Expr.Unary(previous(), unary(matrixElement))
    } else {
        power(matrixElement)
    }

    /**
     * The loop makes ^ left-associative: 2^3^2 is (2^3)^2 = 64.
     */
    private fun power(matrixElement: Boolean): Expr {
        var expression = postfix(matrixElement)
        while (match(TokenType.CARET, TokenType.DOT_CARET)) {
            val operator = previous()
            // A signed exponent goes through unary, so 2^-1 parses as 2^(-1). An unsigned exponent
            // stops at postfix, so it binds tighter than any operator that follows.
            val right = if (check(TokenType.PLUS) || check(TokenType.MINUS) || check(TokenType.NOT)) unary(matrixElement) else postfix(matrixElement)
            expression = Expr.Binary(expression, operator, right)
        }
        return expression
    }

    /**
     * Transposes and calls can chain in any order, as in f(1)(2)'. Inside brackets, a space before
     * '(' ends the element, so [a (1)] is two elements while [a(1)] indexes a.
     */
    private fun postfix(matrixElement: Boolean): Expr {
        var expression = primary(matrixElement)
        while (true) {
            when {
                match(TokenType.TRANSPOSE) -> expression = Expr.Unary(previous(), expression)
                check(TokenType.LPAREN) && (!matrixElement || !peek().leadingWhitespace) -> {
                    val open = advance()
                    val arguments = mutableListOf<Expr>()
                    if (!check(TokenType.RPAREN)) {
                        // Arguments go through logicalOr without the matrix flag, so whitespace
                        // inside the parentheses never splits elements. f() gives an empty
                        // argument list.
                        do arguments += logicalOr() while (match(TokenType.COMMA))
                    }
                    consume(TokenType.RPAREN, "函数或索引缺少右圆括号 )", "Expected ')' after arguments")
                    expression = Expr.Call(expression, arguments, open)
                }
                else -> return expression
            }
        }
    }

    private fun primary(matrixElement: Boolean): Expr = when {
        match(TokenType.NUMBER) -> {
            val lexeme = previous().lexeme
            val value = if (lexeme.last() in "ij") {
                NumericMatrix(1, 1, doubleArrayOf(0.0), imaginary = doubleArrayOf(lexeme.dropLast(1).toDouble()))
            } else {
                NumericMatrix.scalar(lexeme.toDouble())
            }
            Expr.Literal(MatlabValue.Numeric(value))
        }
        match(TokenType.STRING) -> Expr.Literal(MatlabValue.Text(previous().lexeme))
        match(TokenType.IDENTIFIER) -> Expr.Name(previous())
        match(TokenType.COLON) -> Expr.All(previous())
        match(TokenType.LPAREN) -> logicalOr().also { consume(TokenType.RPAREN, "缺少右圆括号 )", "Expected ')'") }
        match(TokenType.LBRACKET) -> matrixLiteral(previous())
        // Parameter names must be distinct identifiers other than end. The body is parsed at the
        // lowest precedence with the current matrix flag. So @(x) x+1 takes x+1 as the body, and
        // inside brackets a space can still end it.
        match(TokenType.AT) -> {
            val token = previous()
            consume(TokenType.LPAREN, "匿名函数格式应为 @(x) 表达式", "Expected anonymous function argument list")
            val parameters = mutableListOf<String>()
            if (!check(TokenType.RPAREN)) {
                do {
                    val name = consume(TokenType.IDENTIFIER, "函数参数需要有效变量名", "Expected parameter name").lexeme
                    if (name == "end" || name in parameters) {
                        syntax("匿名函数参数重复或无效：$name", "Invalid anonymous function parameter")
                    }
                    parameters += name
                } while (match(TokenType.COMMA))
            }
            consume(TokenType.RPAREN, "匿名函数参数缺少 )", "Expected ')' after parameters")
            Expr.Anonymous(parameters, logicalOr(matrixElement), token)
        }
        else -> syntax("此处需要一个表达式", "Expected expression")
    }

    /**
     * Commas separate elements, semicolons close rows, and whitespace separates elements only when
     * the next token can start an expression. For example, [1 2; 3 4] gives rows [1, 2] and [3,
     * 4]. Reaching END before ']' fails in the final consume.
     */
    private fun matrixLiteral(openBracket: Token): Expr {
        val rows = mutableListOf<List<Expr>>()
        var row = mutableListOf<Expr>()
        while (!check(TokenType.RBRACKET) && !check(TokenType.END)) {
            row += logicalOr(matrixElement = true)
            when {
                match(TokenType.COMMA) -> Unit
                match(TokenType.SEMICOLON) -> {
                    rows += row
                    row = mutableListOf()
                }
                // Whitespace counts as a separator only before a token listed in startsExpression.
                // The element before it has already stopped parsing, so this applies only where no
                // operator could continue that element.
                !check(TokenType.RBRACKET) && peek().leadingWhitespace && startsExpression(peek().type) -> Unit
                check(TokenType.RBRACKET) -> Unit
                else -> syntax("矩阵元素之间需要空格、逗号或分号", "Expected matrix separator")
            }
        }
        consume(TokenType.RBRACKET, "矩阵缺少右括号 ]", "Expected ']'")
        // Only a nonempty current row is appended. This is what drops the empty row after a
        // trailing semicolon, as in [1;], and what makes [] produce no rows.
        if (row.isNotEmpty()) rows += row
        return Expr.Matrix(rows, openBracket)
    }

    /**
     * indexEnd is the size of the dimension currently being indexed and lets the name end resolve.
     * It passes down to subexpressions but not into anonymous function bodies. ensureActive throws
     * CancellationException once the coroutine is cancelled, so long evaluations stop between
     * nodes.
     */
    internal suspend fun evaluate(
        expr: Expr,
        environment: Map<String, MatlabValue>,
        indexEnd: Int? = null,
    ): MatlabValue {
        currentCoroutineContext().ensureActive()
        return when (expr) {
        is Expr.Literal -> expr.value
        is Expr.Name -> {
            // end is checked before the environment, so no variable can shadow it. Other names
            // look in the environment first, so a variable called pi hides the constant.
            val name = expr.token.lexeme
            if (name == "end") {
                if (indexEnd == null) runtime("end 只能用于矩阵索引", "end is only valid in an indexing expression", expr.token)
                MatlabValue.Numeric(NumericMatrix.scalar(indexEnd.toDouble()))
            } else environment[name] ?: when (name) {
                "pi" -> MatlabValue.Numeric(NumericMatrix.scalar(PI))
                "i", "j" -> MatlabValue.Numeric(NumericMatrix(1, 1, doubleArrayOf(0.0), imaginary = doubleArrayOf(1.0)))
                "Inf", "inf" -> MatlabValue.Numeric(NumericMatrix.scalar(Double.POSITIVE_INFINITY))
                "NaN", "nan" -> MatlabValue.Numeric(NumericMatrix.scalar(Double.NaN))
                "e" -> MatlabValue.Numeric(NumericMatrix.scalar(E))
                "true" -> boolean(true)
                "false" -> boolean(false)
                else -> runtime("未定义的变量或函数：$name", "Undefined variable '$name'", expr.token)
            }
        }
        is Expr.All -> runtime("冒号 : 只能单独用于索引", "Bare colon requires an array index", expr.token)
        is Expr.Unary -> {
            // Every prefix or transpose operand must be numeric. Plus returns a copy of the data
            // with the logical flag cleared, so +true is the number 1.
            val value = numeric(evaluate(expr.operand, environment, indexEnd), expr.operator)
            when (expr.operator.type) {
                TokenType.PLUS -> MatlabValue.Numeric(value.copy(data = value.data.copyOf(), isLogical = false))
                TokenType.MINUS -> MatlabValue.Numeric(
                    value.copy(
                        data = DoubleArray(value.data.size) { -value.data[it] },
                        isLogical = false,
                        imaginary = value.imaginary?.let { source -> DoubleArray(source.size) { -source[it] } },
                    ),
                )
                // ~ maps zero to 1 and maps to 0 any element with a nonzero real or imaginary
                // part; NaN raises an error. The result is real and logical.
                TokenType.NOT -> MatlabValue.Numeric(
                    value.copy(
                        data = DoubleArray(value.data.size) { if (complexTruth(value.complexAt(it), expr.operator)) 0.0 else 1.0 },
                        isLogical = true,
                        imaginary = null,
                    ),
                )
                // Only the ' lexeme conjugates complex values. Any other transpose lexeme only
                // swaps rows and columns.
                TokenType.TRANSPOSE -> {
                    val transposed = transpose(value)
                    MatlabValue.Numeric(if (expr.operator.lexeme == "'" && transposed.isComplex) complexMap(transposed, ComplexNumber::conjugate) else transposed)
                }
                else -> error("Invalid unary operator")
            }
        }
        is Expr.Binary -> {
            val operator = expr.operator
            val leftValue = evaluate(expr.left, environment, indexEnd)
            // || and && short-circuit: 0 && undefinedName returns false without evaluating the
            // right side. Each operand that is evaluated must be a scalar, non-NaN number.
            if (operator.type == TokenType.AND || operator.type == TokenType.OR) {
                val left = scalarTruth(leftValue, operator)
                if (operator.type == TokenType.AND && !left) return boolean(false)
                if (operator.type == TokenType.OR && left) return boolean(true)
                val right = evaluate(expr.right, environment, indexEnd)
                return boolean(scalarTruth(right, operator))
            }
            val left = numeric(leftValue, operator)
            val right = numeric(evaluate(expr.right, environment, indexEnd), operator)
            // A negative base with a finite non-integer exponent has no real power; (-8)^(1/3)
            // would give NaN through pow, so this case switches to complex arithmetic. The test
            // runs over whole arrays rather than per pair, so [-1 4].^[2 0.5] also takes the
            // complex path.
            val requiresComplex = operator.type in setOf(TokenType.CARET, TokenType.DOT_CARET) &&
                (operator.type == TokenType.DOT_CARET || (left.isScalar && right.isScalar)) &&
                left.data.any { it < 0.0 } && right.data.any { it.isFinite() && it != floor(it) }
            if (left.isComplex || right.isComplex || requiresComplex) {
                MatlabValue.Numeric(complexBinary(left, right, operator))
            } else {
                MatlabValue.Numeric(
                    when (operator.type) {
                        TokenType.PLUS -> elementwise(left, right) { a, b -> a + b }
                        TokenType.MINUS -> elementwise(left, right) { a, b -> a - b }
                        TokenType.STAR -> multiply(left, right, line, column(operator))
                        TokenType.DOT_STAR -> elementwise(left, right) { a, b -> a * b }
                        // A scalar divisor divides element by element; otherwise rightDivide
                        // handles the matrix case. Backslash mirrors this on the left operand:
                        // 2\[4 6] gives [2 3].
                        TokenType.SLASH -> if (right.isScalar) elementwise(left, right) { a, b -> a / b } else rightDivide(left, right, line, column(operator))
                        TokenType.DOT_SLASH -> elementwise(left, right) { a, b -> a / b }
                        TokenType.BACKSLASH -> if (left.isScalar) elementwise(left, right) { a, b -> b / a } else solve(left, right, line, column(operator))
                        TokenType.DOT_BACKSLASH -> elementwise(left, right) { a, b -> b / a }
                        TokenType.CARET, TokenType.DOT_CARET -> {
                            // Scalar ^ scalar and every .^ work element by element. A matrix base
                            // needs an exponent that is a finite integer scalar within Int range,
                            // so A^2 works and A^0.5 fails.
                            if (operator.type == TokenType.DOT_CARET || (left.isScalar && right.isScalar)) {
                                elementwise(left, right) { a, b -> a.pow(b) }
                            } else {
                                if (!right.isScalar) runtime("矩阵幂的指数必须是整数标量", "Matrix exponent must be an integer scalar", operator)
                                val exponent = right.scalar()
                                if (!exponent.isFinite() || exponent != floor(exponent) || abs(exponent) > Int.MAX_VALUE.toDouble()) {
                                    runtime("本地内核仅支持整数矩阵幂，请使用 .^ 进行逐元素运算", "Noninteger matrix powers are not supported", operator)
                                }
                                matrixPower(left, exponent.toInt(), line, column(operator))
                            }
                        }
                        // Comparisons follow Kotlin's double semantics, so NaN == NaN gives 0 and
                        // NaN ~= NaN gives 1. Results are marked logical.
                        TokenType.EQUAL_EQUAL -> elementwise(left, right) { a, b -> if (a == b) 1.0 else 0.0 }.copy(isLogical = true)
                        TokenType.NOT_EQUAL -> elementwise(left, right) { a, b -> if (a != b) 1.0 else 0.0 }.copy(isLogical = true)
                        TokenType.LESS -> elementwise(left, right) { a, b -> if (a < b) 1.0 else 0.0 }.copy(isLogical = true)
                        TokenType.LESS_EQUAL -> elementwise(left, right) { a, b -> if (a <= b) 1.0 else 0.0 }.copy(isLogical = true)
                        TokenType.GREATER -> elementwise(left, right) { a, b -> if (a > b) 1.0 else 0.0 }.copy(isLogical = true)
                        TokenType.GREATER_EQUAL -> elementwise(left, right) { a, b -> if (a >= b) 1.0 else 0.0 }.copy(isLogical = true)
                        // Unlike && and ||, & and | evaluate both sides fully and fail on any NaN
                        // element.
                        TokenType.ELEMENT_AND -> elementwise(left, right) { a, b -> if (truth(a, operator) && truth(b, operator)) 1.0 else 0.0 }.copy(isLogical = true)
                        TokenType.ELEMENT_OR -> elementwise(left, right) { a, b -> if (truth(a, operator) || truth(b, operator)) 1.0 else 0.0 }.copy(isLogical = true)
                        else -> error("Invalid binary operator")
                    },
                )
            }
        }
        is Expr.Range -> {
            // Each bound must be a real scalar.
            val start = scalar(evaluate(expr.start, environment, indexEnd), expr.token)
            val step = expr.step?.let { scalar(evaluate(it, environment, indexEnd), expr.token) } ?: 1.0
            val end = scalar(evaluate(expr.end, environment, indexEnd), expr.token)
            if (!start.isFinite() || !step.isFinite() || !end.isFinite()) {
                runtime("范围起点、步长和终点必须是有限数值", "Colon arguments must be finite", expr.token)
            }
            if (step == 0.0) runtime("范围步长不能为 0", "Colon step cannot be zero", expr.token)
            val estimatedCount = (end - start) / step
            // A negative estimate gives an empty 1x0 row, as in 5:1.
            if (estimatedCount < 0.0) {
                MatlabValue.Numeric(NumericMatrix.row(doubleArrayOf()))
            } else {
                // Small tolerance so rounding in (end - start) / step does not drop the last element.
                val tolerance = 4 * max(1.0, abs(estimatedCount)).ulp
                // Worked example for 0:0.1:0.3: the estimate is 2.9999999999999996, and adding
                // four ulps reaches just above 3. floor therefore gives 3 and count is 4, with
                // each value computed as start + index * step.
                val count = floor(estimatedCount + tolerance).toLong() + 1
                // More than 1,000,000 elements raises a resource error instead of allocating.
                if (count !in 0..1_000_000L) resource("范围生成的数据量超过安全限制", "Colon expression exceeds element limit", expr.token)
                val values = DoubleArray(count.toInt()) { index -> start + index * step }
                MatlabValue.Numeric(NumericMatrix.row(values))
            }
        }
        is Expr.Call -> {
            // A plain-name callee is looked up only in the environment, not among the built-in
            // constants. So pi(1), with no variable named pi, goes to the functions callback.
            // Other callees, as in f(1)(2), are evaluated first.
            val name = (expr.callee as? Expr.Name)?.token?.lexeme
            val callee = if (name != null) {
                environment[name]
            } else evaluate(expr.callee, environment, indexEnd)
            // A numeric callee means indexing. Subscripts are evaluated inside selection with end
            // bound to each dimension, not to the outer indexEnd.
            if (callee is MatlabValue.Numeric) {
                MatlabValue.Numeric(readSelection(callee.matrix, selection(callee.matrix, expr.arguments, environment, false, expr.token)))
            } else {
                // Function arguments keep the outer indexEnd, so end inside a call nested in an
                // index refers to the enclosing dimension. A function value must receive exactly
                // its arity. An unknown name goes to the callback with the name's column. Any
                // other value, such as text, is rejected.
                val arguments = expr.arguments.map { evaluate(it, environment, indexEnd) }
                if (callee is MatlabValue.Function) {
                    if (arguments.size != callee.arity) {
                        runtime("函数需要 ${callee.arity} 个参数，实际收到 ${arguments.size} 个", "Function argument count mismatch", expr.token)
                    }
                    callee.invoke(arguments)
                } else if (callee == null && name != null) {
                    functions(name, arguments, line, column((expr.callee as Expr.Name).token))
                } else runtime("此值不能作为函数或数值矩阵调用", "Value is not callable or indexable", expr.token)
            }
        }
        is Expr.Matrix -> concatenate(expr, environment, indexEnd)
        is Expr.Anonymous -> {
            // Captures a copy of the environment map at creation, so later changes to the
            // workspace map are not seen. Each call starts from a fresh copy with the parameters
            // bound over captured names, and evaluates the body without indexEnd.
            val captured = LinkedHashMap(environment)
            MatlabValue.Function(expr.parameters.size) { arguments ->
                val scope = LinkedHashMap(captured)
                expr.parameters.zip(arguments).forEach { (parameter, argument) -> scope[parameter] = argument }
                evaluate(expr.body, scope)
            }
        }
        }
    }

    /**
     * Uses the same operator table as the real path, but with ComplexNumber element operations;
     * products, matrix divisions and matrix powers call the same helpers. Equality compares both
     * parts and drops the imaginary array from the logical result. Ordering comparisons such as <
     * fall to the else branch and are rejected.
     */
    private fun complexBinary(
        left: NumericMatrix,
        right: NumericMatrix,
        operator: Token,
    ): NumericMatrix = when (operator.type) {
        TokenType.PLUS -> complexElementwise(left, right) { a, b -> a + b }
        TokenType.MINUS -> complexElementwise(left, right) { a, b -> a - b }
        TokenType.STAR -> multiply(left, right, line, column(operator))
        TokenType.DOT_STAR -> complexElementwise(left, right) { a, b -> a * b }
        TokenType.SLASH -> if (right.isScalar) {
            complexElementwise(left, right) { a, b -> a / b }
        } else {
            rightDivide(left, right, line, column(operator))
        }
        TokenType.DOT_SLASH -> complexElementwise(left, right) { a, b -> a / b }
        TokenType.BACKSLASH -> if (left.isScalar) {
            complexElementwise(left, right) { a, b -> b / a }
        } else {
            solve(left, right, line, column(operator))
        }
        TokenType.DOT_BACKSLASH -> complexElementwise(left, right) { a, b -> b / a }
        TokenType.CARET, TokenType.DOT_CARET -> if (operator.type == TokenType.DOT_CARET || (left.isScalar && right.isScalar)) {
            complexElementwise(left, right, ComplexNumber::power)
        } else if (right.isScalar && right.imaginaryAt(0) == 0.0) {
            val exponent = right.scalar()
            if (!exponent.isFinite() || exponent != floor(exponent) || abs(exponent) > Int.MAX_VALUE.toDouble()) {
                runtime("矩阵幂的指数必须是有限整数标量", "Unsupported complex matrix exponent", operator)
            }
            matrixPower(left, exponent.toInt(), line, column(operator))
        } else {
            runtime("矩阵幂的指数必须是有限整数标量", "Unsupported complex matrix exponent", operator)
        }
        TokenType.EQUAL_EQUAL -> complexElementwise(left, right) { a, b ->
            ComplexNumber(if (a.real == b.real && a.imaginary == b.imaginary) 1.0 else 0.0, 0.0)
        }.copy(isLogical = true, imaginary = null)
        TokenType.NOT_EQUAL -> complexElementwise(left, right) { a, b ->
            ComplexNumber(if (a.real != b.real || a.imaginary != b.imaginary) 1.0 else 0.0, 0.0)
        }.copy(isLogical = true, imaginary = null)
        TokenType.ELEMENT_AND -> complexElementwise(left, right) { a, b ->
            ComplexNumber(if (complexTruth(a, operator) && complexTruth(b, operator)) 1.0 else 0.0, 0.0)
        }.copy(isLogical = true, imaginary = null)
        TokenType.ELEMENT_OR -> complexElementwise(left, right) { a, b ->
            ComplexNumber(if (complexTruth(a, operator) || complexTruth(b, operator)) 1.0 else 0.0, 0.0)
        }.copy(isLogical = true, imaginary = null)
        else -> runtime("复数大小比较暂不支持，请使用 abs、real 或 imag 明确比较依据", "Unsupported complex comparison", operator)
    }

    /**
     * True when either part is nonzero, so 1i counts as true. NaN in either part raises an error
     * instead of choosing a value.
     */
    internal fun complexTruth(value: ComplexNumber, token: Token): Boolean {
        if (value.real.isNaN() || value.imaginary.isNaN()) {
            runtime("NaN 不能转换为逻辑值", "NaN cannot be converted to logical", token)
        }
        return value.real != 0.0 || value.imaginary != 0.0
    }

    /**
     * Used by && and ||. A non-scalar operand such as [1 1] is rejected here, whereas & accepts
     * it.
     */
    private fun scalarTruth(value: MatlabValue, token: Token): Boolean {
        val matrix = numeric(value, token)
        if (!matrix.isScalar) runtime("短路逻辑运算需要标量", "Short-circuit logical operand must be scalar", token)
        return complexTruth(matrix.complexAt(0), token)
    }

    /**
     * Works in two phases: each row of the literal is joined side by side, then the joined rows
     * are stacked. Values with no elements are skipped in both phases, so [[] 1] equals [1], a row
     * made only of empties drops out, and an all-empty literal gives 0x0. Errors point at the
     * opening bracket.
     */
    private suspend fun concatenate(
        expr: Expr.Matrix,
        environment: Map<String, MatlabValue>,
        indexEnd: Int?,
    ): MatlabValue {
        val horizontal = expr.blocks.map { block ->
            val row = block.map { numeric(evaluate(it, environment, indexEnd), expr.token) }
            val nonEmpty = row.filter { it.data.isNotEmpty() }
            if (nonEmpty.isEmpty()) return@map null
            val rowCount = nonEmpty.first().rows
            if (nonEmpty.any { it.rows != rowCount }) {
                runtime("水平拼接的矩阵行数必须相同", "Horizontal concatenation row mismatch", expr.token)
            }
            // Widths are summed as Long and checked against the element limit before the array is
            // allocated.
            val columns = nonEmpty.sumOf { it.columns.toLong() }
            checkedCount(rowCount.toLong(), columns, expr.token)
            // This data array is filled row by row: target = rowIndex * total columns + column
            // offset + nested column. For example, [[1;2] [3;4]] has total width 2 and yields data
            // 1 3 2 4, which is [1 3; 2 4].
            val data = DoubleArray(rowCount * columns.toInt())
            // The imaginary array is allocated only if some part is complex. Other parts
            // contribute their imaginaryAt values at the same positions.
            val imaginary = if (nonEmpty.any { it.isComplex }) DoubleArray(data.size) else null
            var column = 0
            nonEmpty.forEach { matrixBlock ->
                for (rowIndex in 0 until rowCount) {
                    for (nestedColumn in 0 until matrixBlock.columns) {
                        val target = rowIndex * columns.toInt() + column + nestedColumn
                        data[target] = matrixBlock[rowIndex, nestedColumn]
                        imaginary?.set(target, matrixBlock.imaginaryAt(rowIndex * matrixBlock.columns + nestedColumn))
                    }
                }
                column += matrixBlock.columns
            }
            NumericMatrix(
                rows = rowCount,
                columns = columns.toInt(),
                data = data,
                isLogical = nonEmpty.all { it.isLogical },
                imaginary = imaginary,
            )
        }
        val nonEmptyRows = horizontal.filterNotNull()
        if (nonEmptyRows.isEmpty()) return MatlabValue.Numeric(NumericMatrix(0, 0, doubleArrayOf()))
        val columnCount = nonEmptyRows.first().columns
        if (nonEmptyRows.any { it.columns != columnCount }) {
            runtime("垂直拼接的矩阵列数必须相同", "Vertical concatenation column mismatch", expr.token)
        }
        // Each joined row stores its data row by row, so stacking is a plain append of the data
        // arrays: [1 2; 3 4] appends [1 2] and [3 4] into 1 2 3 4.
        val rows = nonEmptyRows.sumOf { it.rows.toLong() }
        checkedCount(rows, columnCount.toLong(), expr.token)
        return MatlabValue.Numeric(
            NumericMatrix(
                rows = rows.toInt(),
                columns = columnCount,
                data = nonEmptyRows.flatMap { it.data.toList() }.toDoubleArray(),
                isLogical = nonEmptyRows.all { it.isLogical },
                imaginary = if (nonEmptyRows.any { it.isComplex }) nonEmptyRows.flatMap { it.imaginaryPart().data.toList() }.toDoubleArray() else null,
            ),
        )
    }

    /**
     * Turns one or two subscripts into zero-based positions plus the shape of the result. With one
     * subscript the dimension is the element count; with two it is rows, then columns. end
     * evaluates to that dimension, so A(end) is the last element and A(end, 1) uses the row count.
     * Subscripts must be real.
     */
    private suspend fun selection(
        matrix: NumericMatrix,
        arguments: List<Expr>,
        environment: Map<String, MatlabValue>,
        allowGrowth: Boolean,
        token: Token,
    ): Selection {
        if (arguments.size !in 1..2) runtime("仅支持一维或二维矩阵索引", "Unsupported index rank", token)
        val selected = arguments.mapIndexed { position, argument ->
            val dimension = if (arguments.size == 1) matrix.data.size else if (position == 0) matrix.rows else matrix.columns
            // A bare colon selects every position of its dimension and is shaped as a column.
            if (argument is Expr.All) {
                IndexValues(IntArray(dimension) { it }, dimension, 1, false, all = true)
            } else {
                val value = numeric(evaluate(argument, environment, indexEnd = dimension), token)
                    .requireReal(line, column(token), "索引")
                // Logical subscripts select the positions of true elements in column-major order.
                // A true element beyond the dimension is an error; a false one is ignored. For a
                // 3-element x, mask [1 0 1 0] picks positions 0 and 2, while [0 0 0 1] fails.
                if (value.isLogical) {
                    val positions = value.columnMajorValues().toList().mapIndexedNotNull { index, item ->
                        when {
                            !truth(item, token) -> null
                            index >= dimension -> runtime("逻辑索引的真值超出矩阵范围", "Logical index exceeds matrix dimensions", token)
                            else -> index
                        }
                    }
                    IndexValues(positions.toIntArray(), value.rows, value.columns, logical = true, all = false)
                } else {
                    // Numeric subscripts must be positive integers, so 2.5, 0 and NaN all fail.
                    // Indices above 1,000,000 always fail. Indices past the dimension are allowed
                    // only when allowGrowth is set for assignment.
                    IndexValues(
                        indices = value.columnMajorValues().map { item ->
                            if (!item.isFinite() || item < 1.0 || item != floor(item)) {
                                runtime("索引必须是正整数或逻辑值", "Indices must be positive integers or logical values", token)
                            }
                            if (item > 1_000_000.0 || (!allowGrowth && item > dimension)) {
                                runtime("索引超出矩阵范围", "Index exceeds matrix dimensions", token)
                            }
                            item.toInt() - 1
                        }.toIntArray(),
                        rows = value.rows,
                        columns = value.columns,
                        logical = false,
                        all = false,
                    )
                }
            }
        }
        val outputRows: Int
        val outputColumns: Int
        // Two subscripts give a block of row count by column count. With one subscript, a colon
        // gives a column. A vector read with a vector index keeps the source orientation, so a row
        // x read with [1;2] stays a row. A logical mask over a matrix gives a column. Otherwise
        // the result takes the index's shape, so A([1 2; 3 4]) is 2x2. The colon case is checked
        // first, so A(:) is a column even for a row vector.
        if (selected.size == 2) {
            outputRows = selected[0].indices.size
            outputColumns = selected[1].indices.size
        } else {
            val index = selected.single()
            val count = index.indices.size
            val indexedVector = index.rows == 1 || index.columns == 1
            when {
                index.all -> {
                    outputRows = count
                    outputColumns = 1
                }
                matrix.isVector && indexedVector -> {
                    outputRows = if (matrix.rows == 1) 1 else count
                    outputColumns = if (matrix.rows == 1) count else 1
                }
                index.logical -> {
                    outputRows = count
                    outputColumns = 1
                }
                else -> {
                    outputRows = index.rows
                    outputColumns = index.columns
                }
            }
        }
        checkedCount(outputRows.toLong(), outputColumns.toLong(), token)
        return Selection(selected, outputRows, outputColumns)
    }

    /**
     * Complex matrices are read as two real matrices and recombined. One subscript reads through
     * linearValue. Two subscripts fill the result in column-major order, with position % row count
     * choosing the row and position / row count choosing the column. For example, rows [0, 1] and
     * columns [2] read (0,2), then (1,2). The logical flag is kept.
     */
    private fun readSelection(matrix: NumericMatrix, selected: Selection): NumericMatrix {
        if (matrix.isComplex) {
            val real = readSelection(matrix.realPart(), selected)
            val imaginary = readSelection(matrix.imaginaryPart(), selected)
            return real.copy(imaginary = imaginary.data)
        }
        val data = if (selected.subscripts.size == 1) {
            selected.subscripts.single().indices.map(matrix::linearValue).toDoubleArray()
        } else {
            val rowIndices = selected.subscripts[0].indices
            val columnIndices = selected.subscripts[1].indices
            DoubleArray(rowIndices.size * columnIndices.size) { position ->
                matrix[rowIndices[position % rowIndices.size], columnIndices[position / rowIndices.size]]
            }
        }
        return NumericMatrix.fromColumnMajor(selected.rows, selected.columns, data, isLogical = matrix.isLogical)
    }

    /**
     * The parsed expression is the assignment target, such as A(2,:), and must be an indexed plain
     * name. A missing variable starts as 0x0, and an existing value must pass requireNumeric. An
     * empty source deletes, with growth disabled so out-of-range deletion fails; any other source
     * replaces and may grow the matrix. Subscripts are evaluated against mutableWorkspace, which
     * this method writes only in its last step.
     */
    suspend fun assignIndexed(value: MatlabValue, mutableWorkspace: MutableMap<String, MatlabValue>) {
        val target = parseTree() as? Expr.Call ?: runtime("赋值目标需要矩阵索引", "Expected indexed assignment target")
        val name = (target.callee as? Expr.Name)?.token?.lexeme ?: runtime(
            "赋值目标需要变量名",
            "Expected variable assignment target",
            target.token,
        )
        val old = mutableWorkspace[name]?.let { numeric(it, target.token) } ?: NumericMatrix(0, 0, doubleArrayOf())
        val source = numeric(value, target.token)
        val selected = selection(old, target.arguments, mutableWorkspace, allowGrowth = source.data.isNotEmpty(), target.token)
        val result = if (source.data.isEmpty()) {
            deleteSelection(old, selected, target.token)
        } else {
            replaceSelection(old, selected, source, target.token)
        }
        mutableWorkspace[name] = MatlabValue.Numeric(result)
    }

    /**
     * Complex matrices are handled as two real parts. With one subscript, the listed column-major
     * positions are removed, with duplicates collapsing through the set. A column vector stays a
     * column, and anything else becomes a row: for [1 2; 3 4], A([1 4]) = [] leaves [3 2] as 1x2.
     * A colon alone gives 0x0.
     */
    private fun deleteSelection(old: NumericMatrix, selected: Selection, token: Token): NumericMatrix {
        if (old.isComplex) {
            val real = deleteSelection(old.realPart(), selected, token)
            val imaginary = deleteSelection(old.imaginaryPart(), selected, token)
            return real.copy(imaginary = imaginary.data)
        }
        if (selected.subscripts.size == 1) {
            val removed = selected.subscripts.single().indices.toHashSet()
            val data = old.columnMajorValues().filterIndexed { index, _ -> index !in removed }.toDoubleArray()
            if (selected.subscripts.single().all) return NumericMatrix(0, 0, doubleArrayOf(), old.isLogical)
            val rows = if (old.columns == 1) data.size else 1
            val columns = if (old.columns == 1) 1 else data.size
            return NumericMatrix.fromColumnMajor(rows, columns, data, old.isLogical)
        }
        // With two subscripts, one of them must be a colon. A(2,:) = [] drops row 2, A(:,[1 3]) =
        // [] drops columns 1 and 3, and A(:,:) = [] gives 0x0. The kept cells are copied row by
        // row.
        val rowSelection = selected.subscripts[0]
        val columnSelection = selected.subscripts[1]
        if (!rowSelection.all && !columnSelection.all) {
            runtime("删除矩阵区域时需要使用 A(行,:) 或 A(:,列)", "Null assignment must delete complete rows or columns", token)
        }
        if (rowSelection.all && columnSelection.all) return NumericMatrix(0, 0, doubleArrayOf(), old.isLogical)
        val removedRows = if (columnSelection.all) rowSelection.indices.toHashSet() else hashSetOf()
        val removedColumns = if (rowSelection.all) columnSelection.indices.toHashSet() else hashSetOf()
        val keptRows = (0 until old.rows).filterNot(removedRows::contains)
        val keptColumns = (0 until old.columns).filterNot(removedColumns::contains)
        return NumericMatrix(
            rows = keptRows.size,
            columns = keptColumns.size,
            data = DoubleArray(keptRows.size * keptColumns.size) { index ->
                old[keptRows[index / keptColumns.size], keptColumns[index % keptColumns.size]]
            },
            isLogical = old.isLogical,
        )
    }

    private fun replaceSelection(
        old: NumericMatrix,
        selected: Selection,
        source: NumericMatrix,
        token: Token,
    ): NumericMatrix {
        // When a logical target gets a complex source, the source is first converted to 0 or 1
        // (NaN fails), so the result stays real and logical. Otherwise the real and imaginary
        // parts are assigned separately and recombined.
        if (old.isComplex || source.isComplex) {
            if (old.isLogical) {
                return replaceSelection(
                    old,
                    selected,
                    NumericMatrix(source.rows, source.columns, DoubleArray(source.data.size) { index ->
                        if (complexTruth(source.complexAt(index), token)) 1.0 else 0.0
                    }, isLogical = true),
                    token,
                )
            }
            val real = replaceSelection(old.realPart(), selected, source.realPart(), token)
            val imaginary = replaceSelection(old.imaginaryPart(), selected, source.imaginaryPart(), token)
            return real.copy(imaginary = imaginary.data)
        }
        // An empty selection accepts only a scalar and returns an unchanged copy. Otherwise the
        // source must be a scalar, which is broadcast to every selected cell, or have exactly the
        // selected count.
        val selectedCount = selected.rows * selected.columns
        if (selectedCount == 0) {
            if (!source.isScalar && source.data.isNotEmpty()) {
                runtime("赋值元素数量与索引数量不一致", "Assignment element count mismatch", token)
            }
            return old.copy(data = old.data.copyOf())
        }
        if (!source.isScalar && source.data.size != selectedCount) {
            runtime("赋值元素数量与索引数量不一致", "Assignment element count mismatch", token)
        }
        // Shapes are compared only when two subscripts select at least two rows and two columns.
        // A(1:2,1:2) = [1 2 3 4] fails, but A(1,1:3) = [1;2;3] is accepted, because only the count
        // matters for a single row or column.
        if (
            selected.subscripts.size == 2 &&
            !source.isScalar &&
            selected.rows != 1 &&
            selected.columns != 1 &&
            (source.rows != selected.rows || source.columns != selected.columns)
        ) {
            runtime("赋值矩阵的形状与选中区域不一致", "Assignment dimensions mismatch", token)
        }

        val outputRows: Int
        val outputColumns: Int
        // Growth with one subscript: an empty or row-vector target grows as a row, so x = []
        // followed by x(3) = 5 gives [0 0 5]. A column vector grows along its rows. A matrix keeps
        // its rows and widens to fit the linear index, so a 2x2 A with A(7) = 1 becomes 2x4, since
        // ceil(7 / 2) = 4. Two subscripts grow each dimension to its largest index plus one. New
        // cells are zero.
        if (selected.subscripts.size == 1) {
            val maxIndex = selected.subscripts.single().indices.maxOrNull() ?: -1
            val requiredLength = maxIndex + 1
            if (old.rows == 0 || old.rows == 1) {
                outputRows = 1
                outputColumns = max(old.columns, requiredLength)
            } else if (old.columns == 1) {
                outputRows = max(old.rows, requiredLength)
                outputColumns = 1
            } else {
                outputRows = old.rows
                outputColumns = max(old.columns, (requiredLength + old.rows - 1) / old.rows)
            }
        } else {
            outputRows = max(old.rows, selected.subscripts[0].indices.maxOrNull()?.plus(1) ?: 0)
            outputColumns = max(old.columns, selected.subscripts[1].indices.maxOrNull()?.plus(1) ?: 0)
        }
        checkedCount(outputRows.toLong(), outputColumns.toLong(), token)

        // Old cells are copied into the possibly wider array using the new row stride,
        // outputColumns.
        val result = DoubleArray(outputRows * outputColumns)
        for (row in 0 until old.rows) {
            for (column in 0 until old.columns) result[row * outputColumns + column] = old[row, column]
        }
        val sourceValues = source.columnMajorValues()

        // A scalar source is reused at every position. A logical target stores each value as 0 or
        // 1, so mask(2) = 5 stores 1, and NaN fails.
        fun sourceAt(position: Int): Double = sourceValues[if (source.isScalar) 0 else position].let {
            if (old.isLogical) if (truth(it, token)) 1.0 else 0.0 else it
        }
        // Linear indices are column-major: row is index % outputRows and column is index /
        // outputRows, then the value is stored row by row. For example, in a 2x4 result, A(7) is
        // index 6, which is row 0, column 3, slot 3.
        if (selected.subscripts.size == 1) {
            selected.subscripts.single().indices.forEachIndexed { position, index ->
                result[(index % outputRows) * outputColumns + index / outputRows] = sourceAt(position)
            }
        } else {
            val rows = selected.subscripts[0].indices
            val columns = selected.subscripts[1].indices
            // Source values are consumed in the column-major order of the selected block.
            // flatMapIndexed is used only to visit each row and column pair.
            columns.flatMapIndexed { columnOffset, column ->
                rows.mapIndexed { rowOffset, row ->
                    result[row * outputColumns + column] = sourceAt(columnOffset * rows.size + rowOffset)
                }
            }
        }
        return NumericMatrix(outputRows, outputColumns, result, old.isLogical)
    }

    /**
     * requireNumeric receives the operator's lexeme as context for its error.
     */
    private fun numeric(value: MatlabValue, token: Token): NumericMatrix =
        value.requireNumeric(line, column(token), token.lexeme)

    /**
     * Rejects complex values and anything that is not 1x1. Used for the three parts of a range.
     */
    private fun scalar(value: MatlabValue, token: Token): Double {
        val matrix = numeric(value, token).requireReal(line, column(token), token.lexeme)
        if (!matrix.isScalar) runtime("${token.lexeme} 需要标量参数", "Expected scalar operand", token)
        return matrix.scalar()
    }

    private fun boolean(value: Boolean): MatlabValue.Numeric =
        MatlabValue.Numeric(NumericMatrix.scalar(if (value) 1.0 else 0.0, isLogical = true))

    /**
     * Each dimension and the product are limited to 1,000,000, computed in Long so the product
     * cannot overflow. 1000x1000 passes, while 1000x1001 fails with a resource error.
     */
    private fun checkedCount(rows: Long, columns: Long, token: Token) {
        if (rows < 0 || columns < 0 || rows > 1_000_000L || columns > 1_000_000L || rows * columns > 1_000_000L) {
            resource("矩阵规模超过安全限制", "Matrix element limit exceeded", token)
        }
    }

    /**
     * Real truth test for element-wise & and | and for logical assignment. NaN raises an error
     * rather than counting as true.
     */
    internal fun truth(value: Double, token: Token): Boolean {
        if (value.isNaN()) runtime("NaN 不能转换为逻辑值", "NaN cannot be converted to logical", token)
        return value != 0.0
    }

    /**
     * Tokens that may begin a new matrix element after whitespace, such as the 2 in [1 2] or the
     * string in [x 'a']. They are consulted only after the previous element has stopped parsing.
     */
    private fun startsExpression(type: TokenType): Boolean = type in setOf(
        TokenType.NUMBER,
        TokenType.IDENTIFIER,
        TokenType.STRING,
        TokenType.LPAREN,
        TokenType.LBRACKET,
        TokenType.PLUS,
        TokenType.MINUS,
        TokenType.NOT,
        TokenType.AT,
    )

    /**
     * Tries the types in order and consumes at most one token.
     */
    private fun match(vararg types: TokenType): Boolean = types.any { type ->
        if (check(type)) {
            advance()
            true
        } else false
    }

    /**
     * On a mismatch, the error points at the current token.
     */
    private fun consume(type: TokenType, friendly: String, raw: String): Token {
        if (!check(type)) syntax(friendly, raw)
        return advance()
    }

    private fun check(type: TokenType): Boolean = peek().type == type
    /**
     * Never moves past END, so repeated calls at the end leave the cursor there.
     */
    private fun advance(): Token {
        if (!check(TokenType.END)) current += 1
        return previous()
    }
    private fun peek(): Token = tokens[current]
    private fun previous(): Token = tokens[current - 1]
    /**
     * Token offsets are relative to the expression, so baseColumn shifts them into the source
     * line.
     */
    private fun column(token: Token): Int = baseColumn + token.offset

    /**
     * Syntax errors come from parsing, runtime errors mostly from evaluation, and resource errors
     * from the element limits. Each defaults to the current token for its reported column.
     */
    private fun syntax(friendly: String, raw: String, token: Token = peek()): Nothing = throw MatlabExecutionException.syntax(
        friendly,
        raw,
        line,
        column(token),
    )

    internal fun runtime(friendly: String, raw: String, token: Token = peek()): Nothing = throw MatlabExecutionException.runtime(
        friendly,
        raw,
        line,
        column(token),
    )

    private fun resource(friendly: String, raw: String, token: Token = peek()): Nothing = throw MatlabExecutionException.resource(
        friendly,
        raw,
        line,
        column(token),
    )
}

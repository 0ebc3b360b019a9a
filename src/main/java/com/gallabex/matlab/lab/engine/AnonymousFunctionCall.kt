/*
 * Invokes an anonymous function expression: it checks the argument count, lays the arguments over
 * the captured variables, then evaluates the body through the parser.
 */
package com.gallabex.matlab.lab.engine

internal class AnonymousFunctionCall(
    private val expr: ExpressionParser.Expr,
    private val parser: ExpressionParser,
    private val captured: LinkedHashMap<String, MatlabValue>
) : suspend (List<MatlabValue>) -> MatlabValue {
    override suspend fun invoke(args: List<MatlabValue>): MatlabValue {
        val anonymous = expr as ExpressionParser.Expr.Anonymous
        if (args.size != anonymous.parameters.size) {
            parser.runtime(
                "匿名函数需要 ${anonymous.parameters.size} 个参数",
                "Anonymous function argument count mismatch",
                anonymous.token
            )
        }
        // Copying leaves the captured map unchanged, so one call's arguments never leak into later
        // calls; a parameter with a captured name shadows it.
        val scope = LinkedHashMap(captured)
        anonymous.parameters.zip(args).forEach { (name, value) -> scope[name] = value }
        return parser.evaluate(anonymous.body, scope)
    }
}

// Stand-in for MoLang's parser: numbers, true/false, q./query. paths through structs and functions, !, -, comparisons, && and ||.
package com.bedrockk.molang

import com.bedrockk.molang.runtime.MoLangRuntime
import com.bedrockk.molang.runtime.MoParams
import com.bedrockk.molang.runtime.VariableStruct
import com.bedrockk.molang.runtime.value.DoubleValue
import com.bedrockk.molang.runtime.value.MoValue

fun interface Expression {
    fun evaluate(runtime: MoLangRuntime): Double
}

object MoLang {
    /**
     * Only numbers, names, comparisons, logic operators and brackets tokenize here, so +, *, / and
     * ?: fail to parse in this stub, while MoLang evaluates arithmetic and ternaries.
     */
    private val TOKEN = Regex("""\s*(\d+\.?\d*|\.\d+|[A-Za-z_][A-Za-z0-9_.]*|&&|\|\||[=!<>]=|[-!<>(),])""")

    fun parse(source: String): Expression {
        val tokens = mutableListOf<String>()
        var at = 0
        while (at < source.length) {
            if (source.substring(at).isBlank()) break
            val match = TOKEN.matchAt(source, at) ?: throw IllegalArgumentException("Bad MoLang at $at: $source")
            tokens += match.groupValues[1]
            at = match.range.last + 1
        }
        return Parser(tokens, source).run { or().also { if (pos < tokens.size) error("unexpected '${tokens[pos]}'") } }
    }

    private class Parser(val tokens: List<String>, val source: String) {
        var pos = 0

        fun error(message: String): Nothing = throw IllegalArgumentException("MoLang $message in: $source")
        fun peek() = tokens.getOrNull(pos)
        fun accept(token: String) = (peek() == token).also { if (it) pos++ }

        fun or(): Expression {
            var left = and()
            while (accept("||")) { val l = left; val r = and(); left = cond { l.evaluate(it) != 0.0 || r.evaluate(it) != 0.0 } }
            return left
        }

        fun and(): Expression {
            var left = compare()
            while (accept("&&")) { val l = left; val r = compare(); left = cond { l.evaluate(it) != 0.0 && r.evaluate(it) != 0.0 } }
            return left
        }

        fun compare(): Expression {
            val left = unary()
            val op = peek()?.takeIf { it in listOf("==", "!=", "<", "<=", ">", ">=") } ?: return left
            pos++
            val right = unary()
            return cond {
                val a = left.evaluate(it)
                val b = right.evaluate(it)
                when (op) { "==" -> a == b; "!=" -> a != b; "<" -> a < b; "<=" -> a <= b; ">" -> a > b; else -> a >= b }
            }
        }

        fun unary(): Expression = when {
            accept("!") -> unary().let { e -> cond { e.evaluate(it) == 0.0 } }
            accept("-") -> unary().let { e -> Expression { -e.evaluate(it) } }
            else -> primary()
        }

        fun primary(): Expression {
            val token = peek() ?: error("unexpected end")
            pos++
            return when {
                token == "(" -> or().also { if (!accept(")")) error("missing )") }
                token == "true" -> Expression { 1.0 }
                token == "false" -> Expression { 0.0 }
                token[0].isDigit() || token[0] == '.' -> token.toDouble().let { v -> Expression { v } }
                token[0].isLetter() || token[0] == '_' -> path(token.split('.'))
                else -> error("unexpected '$token'")
            }
        }

        fun path(parts: List<String>): Expression {
            val root = parts[0].lowercase()
            // Any root but q or query throws in this stub, whereas MoLang also resolves roots such
            // as math, variable and temp.
            if (root != "q" && root != "query") error("unknown root '$root'")
            val args = mutableListOf<Expression>()
            if (accept("(")) {
                if (!accept(")")) {
                    do args += or() while (accept(","))
                    if (!accept(")")) error("missing )")
                }
            }
            return Expression { runtime ->
                var value: Any = runtime.environment.query
                parts.drop(1).forEachIndexed { i, name ->
                    val struct = value as? VariableStruct ?: return@Expression 0.0
                    val params = if (i == parts.size - 2) args.map { DoubleValue(it.evaluate(runtime)) } else emptyList()
                    value = struct.get(name.lowercase(), MoParams(params))
                }
                (value as MoValue).asDouble()
            }
        }

        fun cond(test: (MoLangRuntime) -> Boolean) = Expression { if (test(it)) 1.0 else 0.0 }
    }
}

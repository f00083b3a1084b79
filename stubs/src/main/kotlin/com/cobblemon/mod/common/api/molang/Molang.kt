// Stand-in for Cobblemon's MoLang helpers: expressions read from data and the standard query functions.
package com.cobblemon.mod.common.api.molang

import com.bedrockk.molang.MoLang
import com.bedrockk.molang.runtime.MoLangRuntime
import com.bedrockk.molang.runtime.VariableStruct

interface ExpressionLike {
    fun resolveFloat(runtime: MoLangRuntime): Float
    fun resolveBoolean(runtime: MoLangRuntime): Boolean
}

class SingleExpression(source: String) : ExpressionLike {
    private val expression = MoLang.parse(source)

    override fun resolveFloat(runtime: MoLangRuntime) = expression.evaluate(runtime).toFloat()
    override fun resolveBoolean(runtime: MoLangRuntime) = expression.evaluate(runtime) != 0.0
}

object MoLangFunctions {
    /**
     * Adds only random in this stub; Cobblemon's standard set holds many more functions.
     */
    fun addStandardFunctions(struct: VariableStruct): VariableStruct =
        struct.addFunction("random") { Math.random() }
}

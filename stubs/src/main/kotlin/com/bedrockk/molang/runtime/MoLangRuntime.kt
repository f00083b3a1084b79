// Stand-in for MoLang's runtime: an environment whose query struct holds values, nested structs and functions.
package com.bedrockk.molang.runtime

import com.bedrockk.molang.runtime.value.DoubleValue
import com.bedrockk.molang.runtime.value.MoValue

class MoParams(val params: List<MoValue>)

/** A struct of named values and functions (`q.entity.is_user`). */
open class VariableStruct : MoValue {
    val map = HashMap<String, Any>()

    fun addFunction(name: String, function: (MoParams) -> Any): VariableStruct = apply { map[name] = function }

    @Suppress("UNCHECKED_CAST")
    fun get(name: String, params: MoParams): MoValue = when (val member = map[name]) {
        is Function1<*, *> -> MoValue.of((member as (MoParams) -> Any)(params))
        null -> DoubleValue(0.0)
        else -> MoValue.of(member)
    }

    override fun asDouble() = 1.0
}

class MoLangEnvironment {
    val query = VariableStruct()
}

class MoLangRuntime {
    val environment = MoLangEnvironment()
}

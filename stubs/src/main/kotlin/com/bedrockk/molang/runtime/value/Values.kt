// Stand-in for MoLang's values.
package com.bedrockk.molang.runtime.value

interface MoValue {
    fun asDouble(): Double

    companion object {
        fun of(value: Any): MoValue = when (value) {
            is MoValue -> value
            is Boolean -> DoubleValue(if (value) 1.0 else 0.0)
            is Number -> DoubleValue(value.toDouble())
            else -> throw IllegalArgumentException("Not a MoLang value: $value")
        }
    }
}

class DoubleValue(val value: Double) : MoValue {
    override fun asDouble() = value
}

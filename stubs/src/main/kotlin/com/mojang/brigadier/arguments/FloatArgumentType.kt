// Stand-in for Brigadier's float argument with its range check.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.ArgumentType
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContext

class FloatArgumentType(private val min: Float, private val max: Float) : ArgumentType<Float> {
    override fun parse(reader: StringReader): Float {
        val start = reader.cursor
        val value = reader.readFloat()
        if (value < min) throw reader.syntax("Float must not be less than $min, found $value", start)
        if (value > max) throw reader.syntax("Float must not be more than $max, found $value", start)
        return value
    }

    companion object {
        @JvmStatic fun floatArg(min: Float, max: Float) = FloatArgumentType(min, max)
        @JvmStatic fun getFloat(context: CommandContext<*>, name: String): Float = context.getArgument(name, Float::class.javaObjectType)
    }
}

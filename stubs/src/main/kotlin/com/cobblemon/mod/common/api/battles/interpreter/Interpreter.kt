// Stand-in for Cobblemon's battle protocol pieces: effects, messages and battle contexts (weather, terrain).
package com.cobblemon.mod.common.api.battles.interpreter

/** [id] is the lowercase Showdown id, as `raindance`. */
class Effect(val id: String)

/** One protocol line, `|type|arg|arg|[optional]`. */
class BattleMessage(val rawMessage: String) {
    private val parts = rawMessage.split('|').drop(2)
    private val arguments = parts.filterNot { it.startsWith("[") }

    fun argumentAt(index: Int) = arguments.getOrNull(index)
    fun effectAt(index: Int) = argumentAt(index)?.let { Effect(it.substringAfter(": ").replace(" ", "").lowercase()) }
    fun hasOptionalArgument(name: String) = parts.any { it.startsWith("[$name]") }
}

class BattleContext(val id: String) {
    enum class Type { WEATHER, TERRAIN }
}

class BattleContextManager {
    private val contexts = HashMap<BattleContext.Type, MutableList<BattleContext>>()

    fun get(type: BattleContext.Type): Collection<BattleContext>? = contexts[type]
    fun set(type: BattleContext.Type, context: BattleContext) { contexts[type] = mutableListOf(context) }
}

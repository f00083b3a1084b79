// Stand-in for Minecraft's registries, items and world-creation settings (intermediary names): plain, the world is always flat.
package net.minecraft

import net.minecraft.server.MinecraftServer

/** RegistryKey. */
class class_5321<T>(val id: class_2960)

/** RegistryEntry. */
class class_6880<T>(private val value: T) {
    fun comp_349() = value
}

/** Registry. */
class class_2378<T> {
    private val entries = LinkedHashMap<class_2960, T>()

    /**
     * Registering an id again silently replaces its value, while Minecraft's registry rejects a
     * duplicate key.
     */
    fun register(id: class_2960, value: T): T = value.also { entries[id] = it }

    /** The value's id; an unregistered one has the default id, as Items' `air`. */
    fun method_10221(value: T): class_2960 =
        entries.entries.firstOrNull { it.value == value }?.key ?: class_2960.method_60655("minecraft", "air")

    fun method_40290(key: class_5321<T>) = class_6880(entries[key.id] ?: throw IllegalStateException("Missing key ${key.id}"))
}

/** Item. */
class class_1792

/** ItemStack. */
class class_1799(private val item: class_1792?) {
    fun method_7960() = item == null
    fun method_7909() = item ?: throw IllegalStateException("empty stack")

    companion object {
        @JvmField val field_8037 = class_1799(null)
    }
}

/** Registries. */
object class_7923 {
    @JvmField val field_41178 = class_2378<class_1792>()
}

/** WorldPreset. */
class class_7145(val name: String) {
    fun method_45546() = class_7723(name)
}

/** DimensionOptionsRegistryHolder. */
class class_7723(val preset: String)

/** RegistryKeys. */
object class_7924 {
    @JvmField val field_41250 = class_5321<class_2378<class_7145>>(class_2960.method_60655("minecraft", "worldgen/world_preset"))
}

/** WorldPresets. */
object class_5317 {
    @JvmField val field_25054 = class_5321<class_7145>(class_2960.method_60655("minecraft", "flat"))
}

/** DynamicRegistryManager: just the world presets. */
class class_5455 {
    private val presets = class_2378<class_7145>().apply { register(class_5317.field_25054.id, class_7145("flat")) }

    @Suppress("UNCHECKED_CAST")
    fun <T> method_30530(key: class_5321<class_2378<T>>): class_2378<T> =
        if (key.id == class_7924.field_41250.id) presets as class_2378<T> else throw IllegalStateException("Missing registry ${key.id}")
}

/** GameMode. */
class class_1934(val name: String) {
    companion object {
        @JvmField val field_9220 = class_1934("creative")
    }
}

/** Difficulty. */
class class_1267(val name: String) {
    companion object {
        @JvmField val field_5801 = class_1267("peaceful")
    }
}

/** DataConfiguration. */
class class_7712 {
    companion object {
        @JvmField val field_40260 = class_7712()
    }
}

/** GeneratorOptions. */
class class_5285(val seed: Long, val structures: Boolean, val bonusChest: Boolean)

/** GameRules. */
class class_1928 {
    private val rules = HashMap<String, class_4310>()

    /**
     * Any key gets a fresh rule set to true here, while in Minecraft each rule starts at its own
     * default.
     */
    fun method_20746(key: class_4313) = rules.getOrPut(key.name) { class_4310(true) }

    /** GameRules.Key. */
    class class_4313(val name: String)

    /** GameRules.BooleanRule. */
    class class_4310(var value: Boolean) {
        /**
         * The server is ignored, so no change is announced, while Minecraft notifies the rule's
         * change listeners.
         */
        fun method_20758(value: Boolean, server: MinecraftServer?) { this.value = value }
    }

    companion object {
        @JvmField val field_19396 = class_4313("doDaylightCycle")
        @JvmField val field_19406 = class_4313("doWeatherCycle")
        @JvmField val field_19390 = class_4313("doMobSpawning")
    }
}

/** LevelInfo. */
class class_1940(
    val name: String, val gameMode: class_1934, val hardcore: Boolean, val difficulty: class_1267,
    val allowCommands: Boolean, val gameRules: class_1928, val dataConfiguration: class_7712,
)

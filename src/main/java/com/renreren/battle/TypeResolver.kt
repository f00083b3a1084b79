/*
 * Maps a source keyword and an entity to a lowercase type name, handled as a plain string. resolve
 * takes a raw name from the Pokémon's own types, tera type, held item, form aspects, Hidden Power
 * IVs, or the battle's weather or terrain, then filters it through the TYPES set. Entities that
 * are not Pokémon, unknown sources and any name outside that set all yield "normal". battle may be
 * null, which affects only the weather and terrain sources.
 */
package com.renreren.battle

import com.cobblemon.mod.common.api.battles.interpreter.BattleContext
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon

import net.minecraft.class_1297
import net.minecraft.class_7923

object TypeResolver {

    /**
     * These are the only results allowed. Besides the final filtering, this set also checks the
     * prefix of memory item ids.
     */
    private val TYPES = setOf(
        "normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground",
        "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy", "stellar",
    )

    private val ITEM_TYPES = mapOf(
        "flame_plate" to "fire", "splash_plate" to "water", "zap_plate" to "electric",
        "meadow_plate" to "grass", "icicle_plate" to "ice", "fist_plate" to "fighting",
        "toxic_plate" to "poison", "earth_plate" to "ground", "sky_plate" to "flying",
        "mind_plate" to "psychic", "insect_plate" to "bug", "stone_plate" to "rock",
        "spooky_plate" to "ghost", "draco_plate" to "dragon", "dread_plate" to "dark",
        "iron_plate" to "steel", "pixie_plate" to "fairy",
        "douse_drive" to "water", "shock_drive" to "electric",
        "burn_drive" to "fire", "chill_drive" to "ice",
    )

    /**
     * Keys are lowercase weather ids; any unlisted weather, or no weather at all, resolves to
     * normal.
     */
    private val WEATHER_TYPES = mapOf(
        "sunnyday" to "fire", "desolateland" to "fire",
        "raindance" to "water", "primordialsea" to "water",
        "sandstorm" to "rock",
        "hail" to "ice", "snow" to "ice", "snowscape" to "ice",
    )

    /**
     * Sixteen entries indexed 0 to 15 by hiddenPower; normal and fairy are absent, so that source
     * never yields them.
     */
    private val HIDDEN_POWER = listOf(
        "fighting", "flying", "poison", "ground", "rock", "bug", "ghost", "steel",
        "fire", "water", "grass", "electric", "psychic", "ice", "dragon", "dark",
    )

    fun resolve(source: String, entity: class_1297, battle: PokemonBattle?): String {
        val pokemon = (entity as? PokemonEntity)?.pokemon ?: return "normal"
        // held and memory run the same lookup, so either accepts plates, drives and memory items,
        // and both fall back to the form's primary type rather than the Pokémon's.
        val raw = when (source) {
            "user" -> pokemon.primaryType.name
            "tera" -> pokemon.teraType.id.method_12832()
            "form" -> pokemon.form.primaryType.name
            "held" -> heldType(pokemon) ?: pokemon.form.primaryType.name
            "memory" -> heldType(pokemon) ?: pokemon.form.primaryType.name
            "aspect" -> aspectType(pokemon) ?: pokemon.form.primaryType.name
            "hiddenpower" -> hiddenPower(pokemon)
            "weather" -> battle?.contextManager?.get(BattleContext.Type.WEATHER)?.firstOrNull()?.id
                ?.let { WEATHER_TYPES[it.lowercase()] } ?: "normal"
            "terrain" -> battle?.contextManager?.get(BattleContext.Type.TERRAIN)?.firstOrNull()?.id
                ?.let { terrainType(it) } ?: "normal"
            else -> "normal"
        }
        val lower = raw.lowercase()
        // Example: a tera type of stellar passes through, while any name not in TYPES becomes
        // normal.
        return if (lower in TYPES) lower else "normal"
    }

    private fun heldType(p: Pokemon): String? {
        val stack = p.heldItem()
        if (stack.method_7960()) return null
        // Only the id string is matched: flame_plate gives fire from the map, and fire_memory
        // gives fire from its prefix.
        val id = class_7923.field_41178.method_10221(stack.method_7909()).method_12832()
        ITEM_TYPES[id]?.let { return it }
        val bare = id.removeSuffix("_memory")
        if (id.endsWith("_memory") && bare in TYPES) return bare
        return null
    }

    /**
     * Substrings are checked in order and the first match wins; for example, electricterrain gives
     * electric.
     */
    private fun terrainType(id: String): String? = when {
        id.contains("electric") -> "electric"
        id.contains("grassy") -> "grass"
        id.contains("misty") -> "fairy"
        id.contains("psychic") -> "psychic"
        else -> null
    }

    private fun aspectType(p: Pokemon): String? {
        // The form name and all aspects are joined, so a word in either one matches.
        val aspects = (p.form.name + " " + p.aspects.joinToString(" ")).lowercase()
        // Order matters here. hangry is tested before the Morpeko species check, so a hangry
        // Morpeko is dark and any other Morpeko is electric. An Ogerpon with none of the mask
        // aspects falls through to grass.
        return when {
            aspects.contains("hangry") -> "dark"
            p.species.name.equals("morpeko", true) -> "electric"
            aspects.contains("combat") -> "fighting"
            aspects.contains("blaze") -> "fire"
            aspects.contains("aqua") -> "water"
            aspects.contains("wellspring") -> "water"
            aspects.contains("hearthflame") -> "fire"
            aspects.contains("cornerstone") -> "rock"
            p.species.name.equals("ogerpon", true) -> "grass"
            else -> null
        }
    }

    private fun hiddenPower(p: Pokemon): String {
        // Lowest IV bit of each stat, in Hidden Power bit order; missing IVs count as 31.
        val order = listOf(
            Stats.HP, Stats.ATTACK, Stats.DEFENCE,
            Stats.SPEED, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE,
        )
        var sum = 0
        // Stat i sets bit i, from HP at bit 0 to special defence at bit 5, so sum lies between 0
        // and 63.
        order.forEachIndexed { i, stat -> sum += ((p.ivs[stat] ?: 31) and 1) shl i }
        // Example: all odd IVs give 63, and 63*15/63 = 15, which is dark; all even IVs give 0,
        // which is fighting.
        return HIDDEN_POWER[(sum * 15) / 63]
    }
}

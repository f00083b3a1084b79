// Stand-in for Cobblemon's Pokémon properties: "<species> level=N ability=X" parsed and made into an entity.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.class_1937

class PokemonProperties(private val species: String, private val values: Map<String, String>) {
    fun create(): Pokemon {
        val pokemon = Pokemon(Species.byName(species) ?: throw IllegalArgumentException("Unknown species '$species'"))
        // Only level and ability take effect here, unlike Cobblemon, which also applies keys such
        // as shiny and gender.
        values["level"]?.toIntOrNull()?.let { pokemon.level = it }
        values["ability"]?.let { pokemon.ability = it.lowercase() }
        return pokemon
    }

    fun createEntity(world: class_1937) = PokemonEntity(world, create())

    companion object {
        fun parse(text: String): PokemonProperties {
            val (pairs, words) = text.trim().split(Regex("\\s+")).partition { '=' in it }
            return PokemonProperties(words.firstOrNull() ?: "", pairs.associate { it.substringBefore('=').lowercase() to it.substringAfter('=') })
        }
    }
}

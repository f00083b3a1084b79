// Stand-in for Cobblemon's Pokémon: a species table with just the species the code names, and what TypeResolver reads.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.util.cobblemonResource
import java.util.UUID
import net.minecraft.class_1799
import net.minecraft.class_2960
import kotlin.random.Random

class ElementalType(val name: String)

class TeraType(val id: class_2960)

class FormData(val name: String, val primaryType: ElementalType)

/**
 * Holds one type and one ability here; Cobblemon's species carries a secondary type and an ability
 * pool.
 */
class Species(val name: String, type: String, val width: Float, val height: Float, val ability: String) {
    val primaryType = ElementalType(type)

    companion object {
        // Only these seven species exist; byName gives null for any other name.
        private val ALL = listOf(
            Species("Charmander", "fire", 0.6f, 0.8f, "blaze"),
            Species("Bulbasaur", "grass", 0.7f, 0.7f, "overgrow"),
            Species("Gyarados", "water", 2.0f, 4.5f, "intimidate"),
            Species("Pikachu", "electric", 0.5f, 0.6f, "static"),
            Species("Charizard", "fire", 1.4f, 2.0f, "blaze"),
            Species("Blastoise", "water", 1.2f, 1.6f, "torrent"),
            Species("Pelipper", "water", 1.0f, 1.2f, "drizzle"),
        ).associateBy { it.name.lowercase() }

        fun byName(name: String) = ALL[name.lowercase()]
    }
}

class Pokemon(val species: Species) {
    val uuid: UUID = UUID.randomUUID()
    var level = 1
    var ability = species.ability
    var form = FormData("Normal", species.primaryType)
    var teraType = TeraType(cobblemonResource(species.primaryType.name))
    var held: class_1799 = class_1799.field_8037
    val aspects = mutableSetOf<String>()
    /** Random IVs, 0 to 31, as a wild Pokémon gets. */
    val ivs = Stats.entries.associateWith { Random.nextInt(32) }.toMutableMap()
    var entity: PokemonEntity? = null

    val primaryType get() = form.primaryType

    fun heldItem() = held
}

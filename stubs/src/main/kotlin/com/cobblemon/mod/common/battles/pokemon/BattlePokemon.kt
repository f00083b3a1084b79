// Stand-in for Cobblemon's battle Pokémon.
package com.cobblemon.mod.common.battles.pokemon

import com.cobblemon.mod.common.battles.actor.PokemonBattleActor
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_2561

class BattlePokemon(val originalPokemon: Pokemon) {
    lateinit var actor: PokemonBattleActor

    val entity get() = originalPokemon.entity
    val name: class_2561 get() = class_2561.method_43470(originalPokemon.species.name)
}

// Stand-in for Cobblemon's wild-Pokémon battle actor.
package com.cobblemon.mod.common.battles.actor

import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.ai.RandomBattleAI
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import java.util.UUID

class PokemonBattleActor(val uuid: UUID, val pokemon: BattlePokemon, val followDistance: Float, val ai: RandomBattleAI) {
    lateinit var side: BattleSide

    init {
        pokemon.actor = this
    }
}

package com.renreren

import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.battles.BattleFormat
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor
import com.cobblemon.mod.common.battles.ai.RandomBattleAI
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity

/** A battle of one Pokémon a side, not run by the engine: the test drives its dispatches. */
object Battles {
    fun start(a: PokemonEntity, b: PokemonEntity) = PokemonBattle(BattleFormat.GEN_9_SINGLES, side(a), side(b))

    /**
     * Each side is a single actor whose id is the Pokémon's own uuid, holding only that Pokémon,
     * with moves picked by a RandomBattleAI.
     */
    private fun side(e: PokemonEntity) = BattleSide(PokemonBattleActor(e.pokemon.uuid, BattlePokemon(e.pokemon), -1f, RandomBattleAI()))
}

// Stand-in for Cobblemon's weather and turn instructions, the battle mixins' targets.
package com.cobblemon.mod.common.battles.interpreter.instructions

import com.cobblemon.mod.common.api.battles.interpreter.BattleContext
import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage
import com.cobblemon.mod.common.api.battles.model.PokemonBattle

class WeatherInstruction(val message: BattleMessage) {
    fun invoke(battle: PokemonBattle) {
        val weather = message.effectAt(0)?.id ?: return
        val upkeep = message.hasOptionalArgument("upkeep")
        if (!upkeep) battle.contextManager.set(BattleContext.Type.WEATHER, BattleContext(weather))
        // Prints to standard output here, where Cobblemon sends a battle message to the players.
        println("[battle] weather $weather${if (upkeep) " continues" else " starts"}")
    }
}

class TurnInstruction(val message: BattleMessage) {
    fun invoke(battle: PokemonBattle) {
        battle.turn = message.argumentAt(0)?.toIntOrNull() ?: (battle.turn + 1)
        println("[battle] turn ${battle.turn}")
    }
}

// Stand-in for Cobblemon's battle registry, sides, format and interpreter, with a small engine in place of Showdown.
package com.cobblemon.mod.common.battles

import com.cobblemon.mod.common.api.battles.interpreter.BattleContext
import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage
import com.cobblemon.mod.common.api.battles.interpreter.Effect
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor
import com.cobblemon.mod.common.battles.interpreter.instructions.TurnInstruction
import com.cobblemon.mod.common.battles.interpreter.instructions.WeatherInstruction
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon

class BattleFormat(val battleType: String) {
    companion object {
        val GEN_9_SINGLES = BattleFormat("singles")
    }
}

class ActivePokemon(val battlePokemon: BattlePokemon?)

class BattleSide(vararg val actors: PokemonBattleActor) {
    lateinit var battle: PokemonBattle
    val activePokemon = actors.map { ActivePokemon(it.pokemon) }

    init {
        actors.forEach { it.side = this }
    }

    val oppositeSide get() = if (battle.side1 === this) battle.side2 else battle.side1
}

object ShowdownInterpreter {
    fun broadcastAbility(battle: PokemonBattle, effect: Effect, pokemon: BattlePokemon) {
        println("[battle] ${pokemon.name.string}'s ${effect.id}!")
    }
}

class BattleStartResult(private val battle: PokemonBattle?, private val error: String?) {
    fun ifSuccessful(action: (PokemonBattle) -> Unit) = apply { battle?.let(action) }
    fun ifErrored(action: (String) -> Unit) = apply { error?.let(action) }
}

object BattleRegistry {
    private const val SEND_OUT_TICKS = 20
    private const val TURN_TICKS = 60
    private val WEATHER = mapOf("drizzle" to "RainDance", "drought" to "SunnyDay", "sandstream" to "Sandstorm", "snowwarning" to "Snow")
    private val TERRAIN = mapOf("electricsurge" to "electricterrain", "grassysurge" to "grassyterrain",
        "mistysurge" to "mistyterrain", "psychicsurge" to "psychicterrain")

    private val battles = LinkedHashMap<PokemonBattle, Int>()

    fun startBattle(format: BattleFormat, side1: BattleSide, side2: BattleSide, silent: Boolean): BattleStartResult {
        val pokemon = (side1.activePokemon + side2.activePokemon).mapNotNull { it.battlePokemon }
        if (pokemon.any { it.entity?.isBattling() == true }) return BattleStartResult(null, "a Pokémon is already in a battle")
        val battle = PokemonBattle(format, side1, side2)
        battles[battle] = 0
        return BattleStartResult(battle, null)
    }

    /** Plays each battle on: send-out and abilities, then a turn every few seconds. */
    fun tick() {
        for ((battle, age) in battles.entries.toList()) {
            if (battle.ended) { battles.remove(battle); continue }
            battles[battle] = age + 1
            val active = battle.activePokemon.mapNotNull { it.battlePokemon }
            when {
                age == 0 -> active.forEach { bp ->
                    bp.entity?.let { it.beamMode = 1; it.battleId = battle.battleId }
                    val ability = bp.originalPokemon.ability
                    // Every active Pokémon's ability is announced at send-out in this stub, while
                    // in Showdown only abilities that act on switch-in produce a message.
                    ShowdownInterpreter.broadcastAbility(battle, Effect(ability), bp)
                    WEATHER[ability]?.let { WeatherInstruction(BattleMessage("|-weather|$it|[from] ability: $ability")).invoke(battle) }
                    TERRAIN[ability]?.let { battle.contextManager.set(BattleContext.Type.TERRAIN, BattleContext(it)) }
                }
                age == SEND_OUT_TICKS -> active.forEach { it.entity?.beamMode = 0 }
                // Turns here advance on a fixed timer with no moves chosen or used; in Cobblemon a
                // turn ends only after every actor's choices have run in Showdown.
                age % TURN_TICKS == 0 -> {
                    battle.contextManager.get(BattleContext.Type.WEATHER)?.firstOrNull()?.let {
                        WeatherInstruction(BattleMessage("|-weather|${it.id}|[upkeep]")).invoke(battle)
                    }
                    TurnInstruction(BattleMessage("|turn|${battle.turn + 1}")).invoke(battle)
                }
            }
            battle.runDispatches()
        }
    }
}

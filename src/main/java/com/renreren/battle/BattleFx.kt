package com.renreren.battle

import com.bedrockk.molang.runtime.MoLangRuntime
import com.renreren.RenreRen
import com.cobblemon.mod.common.api.battles.interpreter.Effect
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.molang.MoLangFunctions
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext
import com.cobblemon.mod.common.api.moves.animations.ActionEffectTimeline
import com.cobblemon.mod.common.api.moves.animations.ActionEffects
import com.cobblemon.mod.common.api.moves.animations.TargetsProvider
import com.cobblemon.mod.common.api.moves.animations.UsersProvider
import com.cobblemon.mod.common.battles.dispatch.GO
import com.cobblemon.mod.common.battles.dispatch.UntilDispatch
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import net.minecraft.class_2960

/**
 * Bridges battle events to Cobblemon's named [ActionEffectTimeline]s.
 */
object BattleFx {
    fun installOverrides() {
        if (!RenreRen.config.overrideCobblemonEffects) return
        // This is Cobblemon's shared map, and it is edited in place.
        val map = ActionEffects.actionEffects
        // abilities are bridged manually in onAbility, so they are never
        // copied over Cobblemon's timelines
        val ours = map.filterKeys { it.method_12836() == RenreRen.ID && NON_OVERRIDE_PREFIXES.none { prefix -> it.method_12832().startsWith(prefix) } }
        ours.forEach { (id, timeline) ->
            // replaces Cobblemon's same-named default entirely
            map[class_2960.method_60655("cobblemon", id.method_12832())] = timeline
        }
        RenreRen.LOGGER.info("RenreRen installed {} move/status timelines over Cobblemon's", ours.size)
    }

    /**
     * Plays the ability's own timeline, or the generic ability timeline when
     * it has none, once the Pokemon and its opponents are out.
     */
    @JvmStatic
    fun onAbility(battle: PokemonBattle, effect: Effect, pokemon: BattlePokemon) {
        if (!RenreRen.config.abilityEffects) return
        if (RenreRen.debug) RenreRen.LOGGER.info("[fx] ability {} ({})", effect.id, pokemon.name.string)
        // The specific timeline wins, then the generic one. With neither, nothing is queued.
        val timeline = ActionEffects.actionEffects[RenreRen.id("ability_${effect.id}")]
            ?: ActionEffects.actionEffects[RenreRen.id("ability_generic")]
            ?: return
        // queued through the battle's own dispatch chain, waiting until the
        // send-out beams are done
        battle.dispatch {
            // Taken when the dispatch starts, not when onAbility is called, so the timeout counts
            // only the wait itself.
            val start = System.currentTimeMillis()
            UntilDispatch { readyOrGivenUp(battle, pokemon, start) }
        }
        battle.dispatch {
            // nothing to play on if this Pokemon never came out or is gone
            val entity = pokemon.entity
            if (entity == null || entity.method_31481()) {
                if (RenreRen.debug) RenreRen.LOGGER.info("[fx] ability {}: {} never came out, skipped", effect.id, pokemon.name.string)
                // Returns GO so the battle queue still moves on.
                return@dispatch GO
            }
            val runtime = MoLangRuntime()
            MoLangFunctions.addStandardFunctions(battle.addQueryFunctions(runtime.environment.query))
            val opponents = pokemon.actor.side.oppositeSide.activePokemon
                .mapNotNull { it.battlePokemon?.entity }
                .filterNot { it.method_31481() }
            val providers = mutableListOf<Any>(battle, UsersProvider(entity))
            // Targets are supplied only when an opponent entity exists.
            if (opponents.isNotEmpty()) providers.add(TargetsProvider(opponents))
            val context = ActionEffectContext(timeline, null, providers, runtime, level = entity.method_37908())
            timeline.run(context)
            GO
        }
    }

    /**
     * True once neither the Pokemon nor its opponents are still being sent
     * out. Gives up when the battle ends or after a timeout so a Pokemon that
     * never shows up can't stall the battle queue.
     */
    private fun readyOrGivenUp(battle: PokemonBattle, pokemon: BattlePokemon, start: Long): Boolean {
        // Returning true releases the queue. After 4000 ms it stops waiting even if beams are
        // still running.
        if (battle.ended || System.currentTimeMillis() - start > MAX_WAIT_MS) return true
        // With no entity, keep waiting only while this Pokemon is still active, until the timeout.
        val entity = pokemon.entity ?: return battle.activePokemon.none { it.battlePokemon == pokemon }
        if (entity.beamMode == BEAM_SENDING_OUT) return false
        val opponents = pokemon.actor.side.oppositeSide.activePokemon
            .mapNotNull { it.battlePokemon?.entity }
        return opponents.none { it.beamMode == BEAM_SENDING_OUT }
    }

    private const val BEAM_SENDING_OUT = 1  // beam mode while being sent out
    private const val MAX_WAIT_MS = 4000L

    // ids with these prefixes are never copied over Cobblemon's
    private val NON_OVERRIDE_PREFIXES = listOf("ability_", "fx_")
}

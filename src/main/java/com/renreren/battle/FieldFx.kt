/*
 * Plays battle animations for weather and terrain when the config's fieldEffects flag is on.
 * onWeather and onTurn turn the current weather id or first terrain id into an effect key. play
 * looks that key up among the registered action effect timelines, anchors it on the first live
 * entity of each side, and runs it inside the battle's dispatch queue.
 */
package com.renreren.battle

import com.bedrockk.molang.runtime.MoLangRuntime
import com.renreren.RenreRen
import com.cobblemon.mod.common.api.battles.interpreter.BattleContext
import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.molang.MoLangFunctions
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext
import com.cobblemon.mod.common.api.moves.animations.ActionEffects
import com.cobblemon.mod.common.api.moves.animations.TargetsProvider
import com.cobblemon.mod.common.api.moves.animations.UsersProvider
import com.cobblemon.mod.common.battles.dispatch.GO

object FieldFx {

    @JvmStatic
    fun onWeather(battle: PokemonBattle, message: BattleMessage) {
        if (!RenreRen.config.fieldEffects || !message.hasOptionalArgument("upkeep")) return
        // Example: a weather id of RainDance becomes the key fx_weather_raindance.
        val weather = message.effectAt(0)?.id?.lowercase() ?: return
        play(battle, "fx_weather_$weather")
    }

    @JvmStatic
    fun onTurn(battle: PokemonBattle) {
        if (!RenreRen.config.fieldEffects) return
        // Only the first terrain in the context is used, and it plays again on every call while
        // that terrain lasts.
        val terrain = battle.contextManager.get(BattleContext.Type.TERRAIN)?.firstOrNull()?.id?.lowercase() ?: return
        play(battle, "fx_terrain_$terrain")
    }

    private fun play(battle: PokemonBattle, id: String) {
        // A key with no registered timeline is skipped without logging.
        val timeline = ActionEffects.actionEffects[RenreRen.id(id)] ?: return
        // The first side needs a live entity to anchor the effect; the target is optional.
        val user = battle.side1.activePokemon.firstNotNullOfOrNull { it.battlePokemon?.entity } ?: return
        val target = battle.side2.activePokemon.firstNotNullOfOrNull { it.battlePokemon?.entity }
        if (RenreRen.debug) RenreRen.LOGGER.info("[fx] field {}", id)
        battle.dispatch {
            // A fresh MoLang runtime is built for each play, with the standard functions plus the
            // battle's query functions.
            val runtime = MoLangRuntime().also { rt ->
                MoLangFunctions.addStandardFunctions(battle.addQueryFunctions(rt.environment.query))
            }
            val providers: MutableList<Any> = mutableListOf(battle, UsersProvider(user))
            if (target != null) providers.add(TargetsProvider(target))
            timeline.run(
                ActionEffectContext(
                    timeline,
                    providers = providers,
                    runtime = runtime,
                    level = user.method_37908()
                )
            )
            // The value returned by run is not awaited before GO is returned.
            GO
        }
    }
}

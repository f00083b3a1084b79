/*
 * Hooks Cobblemon's ShowdownInterpreter so that every broadcastAbility call first hands its
 * battle, ability and Pokémon to BattleFx.onAbility; remap = false keeps the target names exactly
 * as written.
 */
package com.renreren.mixin;

import com.renreren.battle.BattleFx;
import com.cobblemon.mod.common.api.battles.interpreter.Effect;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.ShowdownInterpreter;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reads every Pokémon ability activation from the battle protocol stream. */
@Mixin(value = ShowdownInterpreter.class, remap = false)
public abstract class ShowdownInterpreterMixin {

    /**
     * HEAD injection runs before the original body, and since the callback is never cancelled, the
     * normal ability broadcast still follows.
     */
    @Inject(method = "broadcastAbility", at = @At("HEAD"))
    private void renreren$onAbility(PokemonBattle battle, Effect ability, BattlePokemon pokemon, CallbackInfo ci) {
        BattleFx.onAbility(battle, ability, pokemon);
    }
}

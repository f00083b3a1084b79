/*
 * Hooks Cobblemon's WeatherInstruction so that each invoke first hands the battle and the
 * instruction's message to FieldFx.onWeather.
 */
package com.renreren.mixin;

import com.renreren.battle.FieldFx;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.interpreter.instructions.WeatherInstruction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reads Pokémon weather changes from each battle's protocol stream. */
@Mixin(value = WeatherInstruction.class, remap = false)
public abstract class WeatherInstructionMixin {

    @Inject(method = "invoke", at = @At("HEAD"))
    private void renreren$weather(PokemonBattle battle, CallbackInfo ci) {
        // The double cast through Object is the usual mixin idiom: this class is not a
        // WeatherInstruction at compile time, but at runtime this is the target instance.
        FieldFx.onWeather(battle, ((WeatherInstruction)(Object)this).getMessage());
    }
}

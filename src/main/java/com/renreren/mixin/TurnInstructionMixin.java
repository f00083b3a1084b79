/*
 * Hooks Cobblemon's TurnInstruction so that each invoke first passes its battle to FieldFx.onTurn,
 * with no other data from the instruction.
 */
package com.renreren.mixin;

import com.renreren.battle.FieldFx;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.interpreter.instructions.TurnInstruction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reads each Pokémon battle turn from the battle protocol stream. */
@Mixin(value = TurnInstruction.class, remap = false)
public abstract class TurnInstructionMixin {

    /**
     * At HEAD, FieldFx sees the battle before the turn instruction's own code runs, and that code
     * still runs afterward.
     */
    @Inject(method = "invoke", at = @At("HEAD"))
    private void renreren$turn(PokemonBattle battle, CallbackInfo ci) {
        FieldFx.onTurn(battle);
    }
}

/*
 * Nudges the camera's rotation by a CameraShake offset each time method_19321 finishes, reading
 * the offset for the current partial tick.
 */
package com.renreren.mixin.client;

import com.renreren.client.CameraShake;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Offsets the camera every frame while a {@link CameraShake} runs. */
@Mixin(class_4184.class)
public abstract class CameraMixin {

    @Shadow protected abstract void method_19325(float yRot, float xRot);
    @Shadow public abstract float method_19330();
    @Shadow public abstract float method_19329();

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void renreren$shake(class_1922 level, class_1297 entity, boolean detached, boolean mirrored, float partialTick, CallbackInfo ci) {
        float[] offset = CameraShake.offset(partialTick);
        // When both components are zero there is no shake, so the rotation is left untouched.
        if (offset[0] == 0 && offset[1] == 0) return;
        // An offset of {1.5, -0.5} adds 1.5 to the method_19330 value and -0.5 to the method_19329
        // value, which are then passed as yRot and xRot.
        method_19325(method_19330() + offset[0], method_19329() + offset[1]);
    }
}

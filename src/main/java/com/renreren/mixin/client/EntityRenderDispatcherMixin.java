/*
 * Replaces the dispatcher's call to the entity renderer with one that asks BodyFx for a sample of
 * the entity at this tick delta. When a sample comes back, the body is drawn under the sample's
 * transform, then once more at each visible clone offset. BodyFx.renderingClone is true only while
 * a clone is being drawn, so any redirected draw that starts then takes the plain path. A second
 * hook, at the start of the shadow method, cancels the shadow whenever BodyFx.hideShadow says so
 * for the entity.
 */
package com.renreren.mixin.client;

import com.renreren.client.BodyFx;

import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws an entity the way {@link BodyFx} moves it, with its clones, and hides its shadow meanwhile. */
@Mixin(class_898.class)
public abstract class EntityRenderDispatcherMixin {

    @Redirect(method = "method_3954", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_897;method_3936(Lnet/minecraft/class_1297;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V"))
    private void renreren$body(class_897 renderer, class_1297 entity, float yaw, float tickDelta, class_4587 pose, class_4597 consumers, int light) {
        BodyFx.Sample sample = BodyFx.renderingClone ? null : BodyFx.sample(entity, tickDelta);
        if (sample == null) {
            renderer.method_3936(entity, yaw, tickDelta, pose, consumers, light);
            return;
        }
        pose.method_22903();
        BodyFx.transform(sample, pose);
        // The transform is pushed and popped even when the sample is not visible, so the clones
        // below can still appear while the body itself is skipped.
        if (sample.getVisible()) renderer.method_3936(entity, yaw, tickDelta, pose, consumers, light);
        pose.method_22909();
        // clone offsets are from the entity's own position
        for (int i = 0; i < sample.getClones(); i++) {
            if (!sample.getCloneVisible()[i]) continue;
            pose.method_22903();
            pose.method_22904(sample.getCloneX()[i], sample.getCloneY()[i], sample.getCloneZ()[i]);
            BodyFx.renderingClone = true;
            renderer.method_3936(entity, yaw, tickDelta, pose, consumers, light);
            BodyFx.renderingClone = false;
            pose.method_22909();
        }
    }

    @Inject(method = "method_23166", at = @At("HEAD"), cancellable = true)
    private void renreren$shadow(class_4587 pose, class_1297 entity, CallbackInfo ci) {
        if (BodyFx.hideShadow(entity)) ci.cancel();
    }
}

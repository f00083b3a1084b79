/*
 * Pulses the size of each selected entity through FxScale, only when the pehkuiScaling config flag
 * is on, then returns the delay future.
 */
package com.renreren.keyframe

import com.renreren.RenreRen
import com.renreren.scale.FxScale
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext
import java.util.concurrent.CompletableFuture

class ScaleKeyframe : EntityFxKeyframe() {
    var width: Float = 1f
    var height: Float = 1f
    /** Length of the scale-up phase. */
    var `in`: Int = 3
    var hold: Int = 2
    var out: Int = 8

    override fun playWhenTrue(context: ActionEffectContext): CompletableFuture<Unit> {
        // With the flag off, nothing is scaled, but finish still applies the delay.
        if (RenreRen.config.pehkuiScaling) {
            selected(context).forEach { (entity, _) ->
                FxScale.pulse(entity, width, height, `in`, hold, out)
            }
        }
        return finish(context)
    }
}

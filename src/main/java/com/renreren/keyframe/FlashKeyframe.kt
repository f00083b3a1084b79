/*
 * Sends one flash payload to players near the selected entities, then waits out the inherited
 * delay.
 */
package com.renreren.keyframe

import com.renreren.net.RenreRenNetwork
import com.renreren.net.FlashPayload
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext
import java.util.concurrent.CompletableFuture

class FlashKeyframe : EntityFxKeyframe() {
    /** Hex RGB. */
    var color: String = "#FFFFFF"
    var alpha: Float = 0.5f
    var duration: Float = 0.35f
    /** Max distance (blocks) from any selected entity for a player to receive the flash. */
    var radius: Float = 48f

    override fun playWhenTrue(context: ActionEffectContext): CompletableFuture<Unit> {
        // The leading # is optional, so "#FF8000" gives 0xFF8000; text that isn't valid hex falls
        // back to white.
        val rgb = color.removePrefix("#").toIntOrNull(16) ?: 0xFFFFFF
        val entities = selected(context).map { it.first }
        if (entities.isNotEmpty()) {
            val payload = FlashPayload(rgb, alpha, duration)
            // A player receives the flash only if they pass both the visibilityRange test in
            // viewers and the radius test against at least one selected entity.
            RenreRenNetwork.send(viewers(entities).filter { viewer -> entities.any { it.method_5739(viewer) <= radius } }, payload)
        }
        return finish(context)
    }
}

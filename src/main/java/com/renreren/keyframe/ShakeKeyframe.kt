/*
 * Sends a shake payload for each selected entity to the players near it, then returns the delay
 * future.
 */
package com.renreren.keyframe

import com.renreren.net.RenreRenNetwork
import com.renreren.net.ShakePayload
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext
import java.util.concurrent.CompletableFuture

class ShakeKeyframe : EntityFxKeyframe() {
    var intensity: Float = 0.5f
    var duration: Float = 0.4f
    /** Max distance (blocks) from the emitting entity for the shake to apply. */
    var radius: Float = 32f

    override fun playWhenTrue(context: ActionEffectContext): CompletableFuture<Unit> {
        selected(context).forEach { (source, _) ->
            val payload = ShakePayload(intensity, duration, source.method_23317(), source.method_23318(), source.method_23321(), radius)
            // Each source gets its own viewer list, so a player near two selected entities
            // receives two payloads.
            val inRange = viewers(listOf(source)).filter { it.method_5739(source) <= radius }
            RenreRenNetwork.send(inRange, payload)
        }
        return finish(context)
    }
}

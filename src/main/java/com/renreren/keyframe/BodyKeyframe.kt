package com.renreren.keyframe

import com.renreren.net.BodyPayload
import com.renreren.net.RenreRenNetwork
import com.renreren.net.Motion
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext
import java.util.concurrent.CompletableFuture

/**
 * Procedural body motion keyframe:
 * keyframes:
 *   - time: 0.0
 *     type: renreren_body
 *     motion: dash            # name of a [Motion], case-insensitive
 *     duration: 0.8           # seconds -> ticks
 *
 * Each selected entity moves relative to the first entity on the other side;
 * [a]..[d] are passed through to the motion.
 */
class BodyKeyframe : EntityFxKeyframe() {
    var motion: String = "dash"
    var duration: Float = 0.8f
    var a = 0f
    var b = 0f
    var c = 0f
    var d = 0f

    override fun playWhenTrue(context: ActionEffectContext): CompletableFuture<Unit> {
        // The motion name is matched case-insensitively. An unknown name skips the keyframe
        // instead of finishing it.
        val kind = Motion.entries.firstOrNull { it.name.equals(motion, ignoreCase = true) } ?: return skip()
        val users = users(context)
        val targets = targets(context)
        val subjects = selected(context)
        if (subjects.isEmpty()) return finish(context)
        val viewers = viewers(users + targets)
        // A user aims at the first target that is not itself, and a target at the first such user.
        // If none exists, -1 is sent.
        subjects.forEach { (entity, isUser) ->
            val aim = if (isUser) {
                targets.firstOrNull { it.method_5628() != entity.method_5628() }
            } else {
                users.firstOrNull { it.method_5628() != entity.method_5628() }
            }
            // Seconds become ticks at 20 per second and are truncated. For example, 0.8 gives 16
            // and 0.83 gives 16. The result is at least 1, so 0.01 gives 1.
            RenreRenNetwork.send(
                viewers,
                BodyPayload(entity.method_5628(), kind, (duration * 20).toInt().coerceAtLeast(1), aim?.method_5628() ?: -1, a, b, c, d),
            )
        }
        return finish(context)
    }
}

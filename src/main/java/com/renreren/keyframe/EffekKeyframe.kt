package com.renreren.keyframe

import com.renreren.RenreRen
import com.renreren.battle.TypeResolver
import com.renreren.net.RenreRenNetwork
import com.renreren.net.Placement
import com.renreren.net.SpawnEffekPayload
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext
import net.minecraft.class_2960
import java.util.concurrent.CompletableFuture

/**
 * A Cobblemon animation keyframe that spawns a registered renreren Effekseer
 * effect on the selected entities, aimed at the entities on the other side:
 *
 *   keyframes:
 *     - time: 0.0
 *       type: renreren_effek
 *       effek: renreren:example # namespace defaults to renreren
 *       ground: true
 *       speed: 0.5              # playback speed
 *       scale: 1.5              # emitter scale
 *       sizeScale: true         # scale the effect with the entity size
 *       offset: [0, 1, 0]
 *       follow: true
 */
class EffekKeyframe : EntityFxKeyframe() {
    var effek: String? = null

    /** Locator names for the effect's anchor on the source entity. */
    var locator: List<String> = listOf("target", "middle", "root")

    /** Whether the effect is aimed at an entity on the other side. */
    var aim: Boolean = true

    /** Locator names on the aimed-at entity. */
    var aimLocator: List<String> = listOf("target", "middle", "root")
    var ground: Boolean = false
    var field: Boolean = false
    var follow: Boolean = false
    var scale: Float = 1f
    var sizeScale: Boolean = true
    var offset: List<Float> = listOf(0f, 0f, 0f)

    /** Effect playback speed (1.0 = normal). */
    var speed: Float = 1f

    /** Dynamic input params passed to the effect. */
    var params: List<Float> = emptyList()

    /** Lifetime in ticks, passed through to the client. */
    var life: Int = 0

    /** When set and [effek] contains a `{type}` token, it is replaced with the type that
     *  [TypeResolver] resolves for the first user (or "normal"). */
    var typeFrom: String? = null

    override fun playWhenTrue(context: ActionEffectContext): CompletableFuture<Unit> {
        // Without an effect id, the keyframe is skipped.
        var id = effek ?: return skip()
        // The token is only replaced when typeFrom is set. With no user, or no resolved type,
        // "normal" is used. For example, "burst_{type}" becomes "burst_normal".
        if (typeFrom != null && "{type}" in id) {
            val typePoke = users(context).firstOrNull()
            val battle = context.providers.filterIsInstance<PokemonBattle>().firstOrNull()
            val resolved = typePoke?.let { TypeResolver.resolve(typeFrom!!, it, battle) } ?: "normal"
            id = id.replace("{type}", resolved)
        }
        // A bare id gets the renreren namespace, so "example" becomes "renreren:example". An id
        // that does not parse skips the keyframe.
        val identifier = class_2960.method_12829(if (':' in id) id else "renreren:$id") ?: return skip()
        val users = users(context)
        val targets = targets(context)
        val subjects = selected(context)
        if (subjects.isEmpty()) return finish(context) // no sources: nothing to play
        val viewers = viewers(users + targets)
        if (RenreRen.debug) {
            RenreRen.LOGGER.info("[fx] {} x{} -> {} players", identifier, subjects.size, viewers.size)
        }
        subjects.forEach { (entity, isUser) ->
            val aims = when {
                !aim -> listOf(null) // no aim target
                isUser -> targets.filter { it.method_5628() != entity.method_5628() }.ifEmpty { listOf(null) }
                else -> users.filter { it.method_5628() != entity.method_5628() }.take(1).ifEmpty { listOf(null) }
            }
            aims.forEach { aimEntity ->
                RenreRenNetwork.send(
                    viewers,
                    SpawnEffekPayload(
                        identifier,
                        entity.method_5628(),
                        locator,
                        aimEntity?.method_5628() ?: -1,
                        aimLocator,
                        if (field) Placement.FIELD else if (ground) Placement.GROUND else Placement.LOCATOR,
                        follow,
                        scale,
                        sizeScale,
                        offset.toFloatArray(),
                        speed,
                        params.toFloatArray(),
                        life,
                    ),
                )
            }
        }
        return finish(context)
    }
}

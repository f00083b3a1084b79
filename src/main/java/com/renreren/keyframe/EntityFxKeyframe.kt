package com.renreren.keyframe

import com.cobblemon.mod.common.api.molang.ExpressionLike
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext
import com.cobblemon.mod.common.api.moves.animations.EntityProvider
import com.cobblemon.mod.common.api.moves.animations.TargetsProvider
import com.cobblemon.mod.common.api.moves.animations.UsersProvider
import com.cobblemon.mod.common.api.moves.animations.keyframes.ConditionalActionEffectKeyframe
import com.cobblemon.mod.common.api.moves.animations.keyframes.EntityConditionalActionEffectKeyframe
import com.cobblemon.mod.common.api.scheduling.delayedFuture
import com.cobblemon.mod.common.util.asExpressionLike
import net.minecraft.class_1297
import net.minecraft.class_3218
import net.minecraft.class_3222
import java.util.concurrent.CompletableFuture

/**
 * Base for FX keyframes that act on entities. Entities come from the context's providers and are
 * gated by the `entity(...)` conditional with is_user semantics.
 */
abstract class EntityFxKeyframe : ConditionalActionEffectKeyframe(), EntityConditionalActionEffectKeyframe {
    /**
     * By default only entities tagged as users pass, so targets are skipped unless this condition
     * is overridden.
     */
    override var entityCondition: ExpressionLike = "q.entity.is_user".asExpressionLike()

    /** Seconds before the future from [finish] completes. 0 = complete immediately. */
    var delay: ExpressionLike = "0".asExpressionLike()

    /** Distance cap for visibility filtering. */
    var visibilityRange: Double = 128.0

    protected fun users(context: ActionEffectContext): List<class_1297> =
        context.providers.filterIsInstance<UsersProvider>().flatMap { it.getEntities() }

    protected fun targets(context: ActionEffectContext): List<class_1297> =
        context.providers.filterIsInstance<TargetsProvider>().flatMap { it.getEntities() }

    /**
     * All entities reachable from the standard providers, each tagged with whether it is a
     * "user" for the `entity(u, t, r)` conditional, filtered by that same predicate.
     */
    protected fun selected(context: ActionEffectContext): List<Pair<class_1297, Boolean>> {
        // An entity from a non-user provider is still tagged as a user if a UsersProvider also
        // returns it.
        val userSet = users(context).toSet()
        // Pairs are deduplicated by method_5628 and the first one is kept, so each entity is
        // tested once.
        return context.providers
            .filterIsInstance<EntityProvider>()
            .flatMap { provider ->
                val asUser = provider is UsersProvider
                provider.getEntities().map { entity -> entity to (asUser || entity in userSet) }
            }
            .distinctBy { (entity, _) -> entity.method_5628() }
            .filter { (entity, isUser) -> test(context, entity, isUser) }
    }

    /** Players in the server world who are within [visibilityRange] of any of [entities]. */
    protected fun viewers(entities: Collection<class_1297>): List<class_3222> {
        // The world comes from the first entity only. Empty input yields no viewers.
        val world = entities.firstOrNull()?.method_37908() as? class_3218 ?: return emptyList()
        // The range is compared squared, so the default 128 becomes 16384.
        val thresholdSq = visibilityRange * visibilityRange
        return world.method_18456().filter { player -> entities.any { it.method_5858(player) <= thresholdSq } }
    }

    protected fun finish(context: ActionEffectContext): CompletableFuture<Unit> {
        val seconds = delay.resolveFloat(context.runtime)
        // A zero or negative delay completes at once.
        return if (seconds > 0) delayedFuture(seconds) else CompletableFuture.completedFuture(Unit)
    }
}

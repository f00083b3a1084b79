// Stand-in for Cobblemon's action-effect keyframe types: plain, conditional and entity-conditional.
package com.cobblemon.mod.common.api.moves.animations.keyframes

import com.bedrockk.molang.runtime.VariableStruct
import com.cobblemon.mod.common.api.molang.ExpressionLike
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext
import com.cobblemon.mod.common.util.asExpressionLike
import java.util.concurrent.CompletableFuture
import net.minecraft.class_1297

interface ActionEffectKeyframe {
    fun play(context: ActionEffectContext): CompletableFuture<Unit>

    fun skip(): CompletableFuture<Unit> = CompletableFuture.completedFuture(Unit)

    companion object {
        /** Keyframe classes by their `"type"` in the JSON. */
        val types = mutableMapOf<String, Class<out ActionEffectKeyframe>>()
    }
}

/** Plays only while [condition] holds. */
abstract class ConditionalActionEffectKeyframe : ActionEffectKeyframe {
    var condition: ExpressionLike = "true".asExpressionLike()

    override fun play(context: ActionEffectContext) =
        if (condition.resolveBoolean(context.runtime)) playWhenTrue(context) else skip()

    abstract fun playWhenTrue(context: ActionEffectContext): CompletableFuture<Unit>
}

interface EntityConditionalActionEffectKeyframe {
    var entityCondition: ExpressionLike

    /** Puts `entity.is_user` into the query struct and resolves [entityCondition]. */
    fun test(context: ActionEffectContext, entity: class_1297, isUser: Boolean): Boolean {
        context.runtime.environment.query.map["entity"] = VariableStruct().apply { map["is_user"] = isUser }
        return entityCondition.resolveBoolean(context.runtime)
    }
}

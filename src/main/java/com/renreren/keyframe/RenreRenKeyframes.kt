/*
 * Maps five renreren_ keyframe type names to their classes in Cobblemon's shared
 * ActionEffectKeyframe.types table, so animation files can refer to them by type. Lookups of these
 * names succeed only after register has run.
 */
package com.renreren.keyframe

import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe

/** Registers custom ActionEffect keyframe types under the `renreren_` prefix. */
object RenreRenKeyframes {
    fun register() {
        ActionEffectKeyframe.types["renreren_effek"] = EffekKeyframe::class.java
        ActionEffectKeyframe.types["renreren_scale"] = ScaleKeyframe::class.java
        ActionEffectKeyframe.types["renreren_shake"] = ShakeKeyframe::class.java
        ActionEffectKeyframe.types["renreren_flash"] = FlashKeyframe::class.java
        ActionEffectKeyframe.types["renreren_body"] = BodyKeyframe::class.java
    }
}

package com.renreren.scale

import com.renreren.RenreRen
import com.cobblemon.mod.common.api.scheduling.afterOnServer
import net.minecraft.class_1297
import virtuoel.pehkui.api.ScaleRegistries
import virtuoel.pehkui.api.ScaleType
import virtuoel.pehkui.api.ScaleTypes
import virtuoel.pehkui.api.TypedScaleModifier

/**
 * Own Pehkui scale types the RenreRen timelines drive directly.
 *
 * [WIDTH] and [HEIGHT] are registered as full scale types and each is mapped onto Pehkui's
 * `MODEL_WIDTH` / `MODEL_HEIGHT`, so the entity's model is scaled by them.
 *
 * They have no persistence and a short tick delay, so a transient effect (a squash-and-stretch)
 * is never saved with the entity.
 */
object FxScale {
    /**
     * Lateinit, so reading WIDTH or HEIGHT before register() has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var WIDTH: ScaleType
    lateinit var HEIGHT: ScaleType

    // Latest-wins generation per entity (by id). A newer pulse() invalidates every older pending
    // reset: a stale reset sees its generation changed and bails, and the newest pulse owns the final reset.
    private val generation = HashMap<Int, Int>()

    /** Register the scale types and their base-scale modifiers. */
    fun register() {
        WIDTH = ScaleRegistries.register(
            ScaleRegistries.SCALE_TYPES,
            RenreRen.id("fx_width"),
            ScaleType.Builder.create()
                .defaultPersistence(false)
                .defaultTickDelay(4)
                .build(),
        )
        HEIGHT = ScaleRegistries.register(
            ScaleRegistries.SCALE_TYPES,
            RenreRen.id("fx_height"),
            ScaleType.Builder.create()
                .defaultPersistence(false)
                .defaultTickDelay(4)
                .build(),
        )

        // Map our scales onto model scaling as base-value modifiers.
        val widthMod = ScaleRegistries.register(
            ScaleRegistries.SCALE_MODIFIERS,
            RenreRen.id("fx_width_multiplier"),
            TypedScaleModifier { WIDTH },
        )
        val heightMod = ScaleRegistries.register(
            ScaleRegistries.SCALE_MODIFIERS,
            RenreRen.id("fx_height_multiplier"),
            TypedScaleModifier { HEIGHT },
        )
        // The modifiers are added to the defaults of MODEL_WIDTH and MODEL_HEIGHT, so model scale
        // only follows our types on scale data that takes those defaults.
        ScaleTypes.MODEL_WIDTH.defaultBaseValueModifiers.add(widthMod)
        ScaleTypes.MODEL_HEIGHT.defaultBaseValueModifiers.add(heightMod)
    }

    /**
     * Apply a squash/stretch pulse to [entity]: scale to ([width]x, [height]y) over [inTicks],
     * hold for [hold] ticks, then ease back to 1x over [outTicks]. Returns after scheduling the
     * animation on the server.
     */
    fun pulse(entity: class_1297, width: Float, height: Float, inTicks: Int, hold: Int, outTicks: Int) {
        val level = entity.method_37908()
        set(entity, width, height, inTicks.coerceAtLeast(1))
        // Each entity's counter starts at 1 on its first pulse and rises by one for each pulse
        // after that.
        val gen = (generation[entity.method_5628()] ?: 0) + 1
        generation[entity.method_5628()] = gen

        // With inTicks 3 and hold 5, the ease back to 1x starts 8 ticks after this call.
        afterOnServer(inTicks + hold, level) {
            // Bail if the entity is gone or a newer pulse has taken over the scale.
            if (generation[entity.method_5628()] != gen || entity.method_31481()) return@afterOnServer
            set(entity, 1f, 1f, outTicks.coerceAtLeast(1))
            // The extra tick makes the cleanup run after the outTicks-long ease has finished.
            afterOnServer(outTicks + 1, level) {
                // The animation is complete (scale is back to 1x); free the gen slot unless superseded.
                if (generation[entity.method_5628()] == gen) generation.remove(entity.method_5628())
            }
        }
    }

    private fun set(entity: class_1297, width: Float, height: Float, ticks: Int) {
        // Width and height get the same tick delay, so both axes reach their targets on the same
        // tick.
        listOf(WIDTH to width, HEIGHT to height).forEach { (type, value) ->
            val data = type.getScaleData(entity)
            // Persistence is cleared on every call, so each set keeps the scale unsaved whatever
            // the data held before.
            data.persistence = false
            data.scaleTickDelay = ticks
            data.targetScale = value
        }
    }
}

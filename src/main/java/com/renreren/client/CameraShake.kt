package com.renreren.client

import com.renreren.RenreRen
import com.renreren.net.ShakePayload
import kotlin.math.sin
import net.minecraft.class_243
import net.minecraft.class_310

/**
 * Client-side camera shake.
 *
 * Shake time advances in fixed 0.05 s steps once per client tick; partialTick
 * is only used to interpolate the displacement between two ticks.
 */
object CameraShake {
    private var remaining = 0f
    private var duration = 1f
    private var intensity = 0f
    private var time = 0f

    fun handle(p: ShakePayload) {
        val player = class_310.method_1551().field_1724 ?: return
        if (!RenreRen.config.cameraShake) return
        val dist = player.method_19538().method_1022(class_243(p.x, p.y, p.z)).toFloat()
        // Radius is floored at 1 to avoid dividing by zero. Example: distance 6 with radius 8
        // gives falloff 0.25, and anything at or past the radius gives 0.
        val falloff = (1f - dist / p.radius.coerceAtLeast(1f)).coerceIn(0f, 1f)
        val strength = p.intensity * falloff * RenreRen.config.cameraShakeStrength
        if (strength <= 0.01f) return
        // Stronger (effective) shakes take over; weaker ones never mask them.
        if (strength >= currentStrength()) {
            intensity = strength
            // One tick is the minimum duration, so the divisions by duration in currentStrength
            // and offset never see zero.
            duration = p.duration.coerceAtLeast(0.05f)
            remaining = duration
        }
    }

    /**
     * Strength fades linearly with the time left and is 0 once the shake has expired, so any new
     * shake wins after expiry.
     */
    private fun currentStrength(): Float =
        if (remaining <= 0f) 0f else intensity * (remaining / duration)

    /** Called once per client tick. */
    fun tick() {
        if (remaining > 0f) remaining -= 0.05f
        time += 0.05f
    }

    /**
     * Current camera offset as (yaw, pitch), built from summed sine waves.
     */
    @JvmStatic
    fun offset(partial: Float): FloatArray {
        if (remaining <= 0f) return floatArrayOf(0f, 0f)
        // The partial tick is subtracted so the fade moves smoothly between tick steps.
        val k = (remaining - partial * 0.05f).coerceAtLeast(0f) / duration
        val amp = intensity * k * k * 3f // squared falloff: hard kick, quick decay
        // Time keeps running while idle, so each shake starts at whatever phase it has reached.
        val t = (time + partial * 0.05f) * 28f
        val yaw = (sin(t * 1.0f) + 0.5f * sin(t * 2.3f + 1.7f)) * amp
        val pitch = (sin(t * 1.3f + 0.6f) + 0.5f * sin(t * 2.9f + 3.1f)) * amp * 0.8f
        return floatArrayOf(yaw, pitch)
    }
}

package com.renreren.client

import com.renreren.RenreRen
import com.renreren.net.FlashPayload
import net.minecraft.class_332
import net.minecraft.class_9779

/** Whole-screen flash overlay. */
object ScreenFlash {
    private var rgb = 0xFFFFFF
    private var alpha = 0f
    private var duration = 1f
    private var remaining = 0f

    fun handle(p: FlashPayload) {
        if (!RenreRen.config.screenFlash) return
        // A new flash always replaces the current one regardless of strength, unlike camera shake.
        rgb = p.rgb
        // Strength scales the flash but is capped: a full-saturation red can
        // never fully occlude the view.
        alpha = (p.alpha * RenreRen.config.screenFlashStrength).coerceIn(0f, 0.9f)
        // Flooring to one tick keeps the fade division from dividing by zero.
        duration = p.duration.coerceAtLeast(0.05f)
        remaining = duration
    }

    /** Called once per client tick. */
    fun tick() {
        if (remaining > 0f) remaining -= 0.05f
    }

    fun render(g: class_332, delta: class_9779) {
        if (remaining <= 0f) return
        // Fade on a quadratic curve so the flash lands hard and bleeds out.
        val k = ((remaining - delta.method_60637(false) * 0.05f) / duration)
            .coerceIn(0f, 1f)
        // Example: alpha 0.6 at k 0.5 gives 0.6 × 0.25 × 255 ≈ 38.
        val a = (alpha * k * k * 255).toInt().coerceIn(0, 255)
        if (a <= 0) return
        // Packed as ARGB. Masking rgb to 24 bits keeps its high bits out of the alpha byte.
        g.method_25294(0, 0, g.method_51421(), g.method_51443(), (a shl 24) or (rgb and 0xFFFFFF))
    }
}

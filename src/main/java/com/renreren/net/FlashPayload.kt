/*
 * Packs an RGB colour int with alpha and duration floats into a server-to-client payload under the
 * "flash" id.
 */
package com.renreren.net

import com.renreren.RenreRen
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

data class FlashPayload(
    val rgb: Int,
    val alpha: Float,
    val duration: Float,
) : class_8710 {
    override fun method_56479() = TYPE

    companion object {
        val TYPE: class_8710.class_9154<FlashPayload> =
            class_8710.class_9154(RenreRen.id("flash"))

        /**
         * The reader takes int, float, float in the writer's order, so any field change must touch
         * both lambdas.
         */
        val CODEC: class_9139<class_9129, FlashPayload> =
            class_9139.method_56437(
                { buf, p -> buf.method_53002(p.rgb); buf.method_52941(p.alpha); buf.method_52941(p.duration) },
                { buf -> FlashPayload(buf.readInt(), buf.readFloat(), buf.readFloat()) },
            )
    }
}

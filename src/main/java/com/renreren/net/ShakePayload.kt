/*
 * Carries an intensity, a duration, a world position and a radius as a server-to-client payload
 * under the "shake" id, which RenreRenNetwork.register pairs with CODEC.
 */
package com.renreren.net

import com.renreren.RenreRen
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

data class ShakePayload(
    val intensity: Float,
    val duration: Float,
    val x: Double,
    val y: Double,
    val z: Double,
    val radius: Float,
) : class_8710 {
    override fun method_56479() = TYPE

    companion object {
        val TYPE: class_8710.class_9154<ShakePayload> =
            class_8710.class_9154(RenreRen.id("shake"))

        val CODEC: class_9139<class_9129, ShakePayload> =
            class_9139.method_56437(
                { buf, p ->
                    buf.method_52941(p.intensity); buf.method_52941(p.duration)
                    // The position goes as full doubles while the other four values are floats;
                    // the reader mirrors this exact order, so both lambdas must change together.
                    buf.method_52940(p.x); buf.method_52940(p.y); buf.method_52940(p.z)
                    buf.method_52941(p.radius)
                },
                { buf ->
                    ShakePayload(buf.readFloat(), buf.readFloat(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat())
                },
            )
    }
}

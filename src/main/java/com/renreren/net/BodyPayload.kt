package com.renreren.net

import com.renreren.RenreRen
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

/**
 * Sent to observing players: makes [entityId] perform [motion] for [durationTicks], with [aimId]
 * and the four float parameters [a], [b], [c], [d] passed along unchanged.
 */
data class BodyPayload(
    val entityId: Int,
    val motion: Motion,
    val durationTicks: Int,
    val aimId: Int,
    val a: Float,
    val b: Float,
    val c: Float,
    val d: Float,
) : class_8710 {
    override fun method_56479() = TYPE

    companion object {
        val TYPE: class_8710.class_9154<BodyPayload> =
            class_8710.class_9154(RenreRen.id("body"))

        /**
         * Fields carry no tags, so the decoder must read them in exactly the order the encoder
         * writes them. Motion travels as its ordinal in one byte and is looked up in
         * Motion.entries on read.
         */
        val CODEC: class_9139<class_9129, BodyPayload> =
            class_9139.method_56437(
                { buf, p ->
                    // aimId is shifted by one so that -1 fits the unsigned var-int encoding
                    buf.method_10804(p.entityId); buf.method_52997(p.motion.ordinal)
                    // Decoding subtracts the one again, so an aimId of -1 arrives as -1.
                    buf.method_10804(p.durationTicks); buf.method_10804(p.aimId + 1)
                    // The four floats go in a, b, c, d order and are passed through without range
                    // checks.
                    buf.method_52941(p.a); buf.method_52941(p.b); buf.method_52941(p.c); buf.method_52941(p.d)
                },
                { buf ->
                    BodyPayload(
                        buf.method_10816(), Motion.entries[buf.readByte().toInt()],
                        buf.method_10816(), buf.method_10816() - 1,
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    )
                },
            )
    }
}

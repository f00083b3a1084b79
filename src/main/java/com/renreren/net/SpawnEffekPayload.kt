/*
 * Carries the settings for spawning an effect and defines how they travel over the network.
 * CODEC's encoder writes every field in a fixed order and its decoder reads them back in the same
 * order, so the two lambdas must change together. The decoder rejects a placement ordinal outside
 * Placement's entries and a params count that the remaining bytes cannot hold.
 */
package com.renreren.net

import com.renreren.RenreRen
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

data class SpawnEffekPayload(
    val effek: class_2960,
    val sourceId: Int,
    val locators: List<String>,
    val aimId: Int,              // -1 = no target
    val aimLocators: List<String>,
    val placement: Placement,
    val follow: Boolean,
    val scale: Float,
    val sizeScale: Boolean,
    val offset: FloatArray,      // per-axis offset, missing axes are sent as 0
    val speed: Float,
    val params: FloatArray,
    val lifeTicks: Int
) : class_8710 {

    /**
     * Returns the shared TYPE from the companion, so every instance reports the same identifier.
     */
    override fun method_56479(): class_8710.class_9154<SpawnEffekPayload> = TYPE

    companion object {
        val TYPE: class_8710.class_9154<SpawnEffekPayload> =
            class_8710.class_9154(RenreRen.id("spawn_effek"))

        val CODEC: class_9139<class_9129, SpawnEffekPayload> = class_9139.method_56437(
            { buf, p ->
                buf.method_10812(p.effek)
                buf.method_10804(p.sourceId)
                buf.method_34062(p.locators) { b, s -> b.method_10814(s) }
                buf.method_10804(p.aimId + 1)
                buf.method_34062(p.aimLocators) { b, s -> b.method_10814(s) }
                // Only the enum ordinal is sent, so reordering Placement entries changes how
                // existing values decode.
                buf.method_52997(p.placement.ordinal)
                buf.method_52964(p.follow)
                buf.method_52941(p.scale)
                buf.method_52964(p.sizeScale)
                // Always writes exactly three floats: an offset of [2f] goes out as 2, 0, 0, and
                // any elements past the third are dropped.
                for (i in 0 until 3) buf.method_52941(p.offset.getOrElse(i) { 0f })
                buf.method_52941(p.speed)
                // A count comes first so the decoder knows how many floats follow.
                buf.method_10804(p.params.size)
                for (v in p.params) buf.method_52941(v)
                buf.method_10804(p.lifeTicks)
            },
            { buf ->
                val effek = buf.method_10810()
                val sourceId = buf.method_10816()
                val locators = buf.method_34066 { it.method_19772() }
                val aimId = buf.method_10816() - 1
                val aimLocators = buf.method_34066 { it.method_19772() }
                val placementOrdinal = buf.readByte().toInt()
                require(placementOrdinal in Placement.entries.indices) { "Invalid placement ordinal: $placementOrdinal" }
                val placement = Placement.entries[placementOrdinal]
                val follow = buf.readBoolean()
                val scale = buf.readFloat()
                val sizeScale = buf.readBoolean()
                // The decoded offset always has three elements, whatever length the sender's array
                // had.
                val offset = FloatArray(3) { buf.readFloat() }
                val speed = buf.readFloat()
                val paramsSize = buf.method_10816()
                // Each float takes 4 bytes, so with 20 readable bytes a count above 5 is rejected
                // before the array is allocated.
                require(paramsSize >= 0 && paramsSize <= buf.readableBytes() / 4) { "Invalid params size: $paramsSize" }
                val params = FloatArray(paramsSize) { buf.readFloat() }
                val lifeTicks = buf.method_10816()
                SpawnEffekPayload(
                    effek, sourceId, locators, aimId, aimLocators, placement, follow, scale,
                    sizeScale, offset, speed, params, lifeTicks
                )
            }
        )
    }
}

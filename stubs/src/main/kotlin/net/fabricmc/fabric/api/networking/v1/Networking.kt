// Stand-in for Fabric API's server-side networking: payloads encoded with their registered codec and queued for the client.
package net.fabricmc.fabric.api.networking.v1

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.minecraft.class_3222
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

class PayloadTypeRegistry private constructor() {
    val codecs = HashMap<class_8710.class_9154<*>, class_9139<class_9129, *>>()

    fun <T : class_8710> register(type: class_8710.class_9154<T>, codec: class_9139<class_9129, T>) {
        require(type !in codecs) { "Payload ${type.id} is already registered" }
        codecs[type] = codec
    }

    companion object {
        private val S2C = PayloadTypeRegistry()

        @JvmStatic fun playS2C() = S2C
    }
}

object ServerPlayNetworking {
    /** Encoded packets on their way to the client: (payload id, bytes). */
    val outbox = ArrayDeque<Pair<class_8710.class_9154<*>, ByteArray>>()

    /**
     * Ignores player here; Fabric checks that player's registered channels.
     */
    @JvmStatic
    fun canSend(player: class_3222, type: class_8710.class_9154<*>) = ClientPlayNetworking.canReceive(type)

    /**
     * Queues the encoded bytes in outbox, where Fabric sends them over the player's connection.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun send(player: class_3222, payload: class_8710) {
        val type = payload.method_56479()
        val codec = PayloadTypeRegistry.playS2C().codecs[type] as? class_9139<class_9129, class_8710>
            ?: throw IllegalArgumentException("Payload ${type.id} is not registered")
        val buf = class_9129()
        codec.encode(buf, payload)
        outbox.addLast(type to buf.toByteArray())
    }
}

// Stand-in for Fabric API's client networking and connection events: queued packets decoded and handed to their receivers.
package net.fabricmc.fabric.api.client.networking.v1

import net.fabricmc.fabric.api.event.Event
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_310
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

object ClientPlayNetworking {
    private val receivers = HashMap<class_8710.class_9154<*>, PlayPayloadHandler<*>>()

    fun interface PlayPayloadHandler<T : class_8710> {
        fun receive(payload: T, context: Context)
    }

    class Context(private val client: class_310) {
        fun client() = client
    }

    @JvmStatic
    fun <T : class_8710> registerGlobalReceiver(type: class_8710.class_9154<T>, handler: PlayPayloadHandler<T>) {
        // A second registration for the same type replaces the first in this stub, whereas Fabric
        // keeps the first and returns false.
        receivers[type] = handler
    }

    fun canReceive(type: class_8710.class_9154<*>) = type in receivers

    /** Decodes each queued packet with its codec and calls its receiver. */
    @Suppress("UNCHECKED_CAST")
    fun deliver(client: class_310) {
        while (ServerPlayNetworking.outbox.isNotEmpty()) {
            val (type, bytes) = ServerPlayNetworking.outbox.removeFirst()
            val codec = PayloadTypeRegistry.playS2C().codecs[type] as class_9139<class_9129, class_8710>
            val handler = receivers[type] as? PlayPayloadHandler<class_8710> ?: continue
            handler.receive(codec.decode(class_9129(bytes)), Context(client))
        }
    }
}

object ClientPlayConnectionEvents {
    fun interface Disconnect {
        fun onPlayDisconnect(handler: Any?, client: class_310)
    }

    @JvmField val DISCONNECT = Event<Disconnect> { all -> Disconnect { h, c -> all.forEach { it.onPlayDisconnect(h, c) } } }
}

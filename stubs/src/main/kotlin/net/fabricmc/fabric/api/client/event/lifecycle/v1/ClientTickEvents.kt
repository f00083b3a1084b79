// Stand-in for Fabric API's client tick events.
package net.fabricmc.fabric.api.client.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_310

object ClientTickEvents {
    fun interface EndTick {
        fun onEndTick(client: class_310)
    }

    @JvmField val END_CLIENT_TICK = Event<EndTick> { all -> EndTick { c -> all.forEach { it.onEndTick(c) } } }
}

/*
 * Routes server effect packets to the client-side handlers and drives their timers. Each payload
 * type's receiver defers its handler to the client thread with execute, every end of client tick
 * advances the self test and the effect, body, shake and flash state, and the HUD callback draws
 * the flash.
 */
package com.renreren.client

import com.renreren.net.BodyPayload
import com.renreren.net.FlashPayload
import com.renreren.net.ShakePayload
import com.renreren.net.SpawnEffekPayload
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback

object RenreRenClient : ClientModInitializer {

    override fun onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(SpawnEffekPayload.TYPE) { p, ctx ->
            ctx.client().execute { EffekPlayer.handle(p) }
        }
        ClientPlayNetworking.registerGlobalReceiver(ShakePayload.TYPE) { p, ctx ->
            ctx.client().execute { CameraShake.handle(p) }
        }
        ClientPlayNetworking.registerGlobalReceiver(FlashPayload.TYPE) { p, ctx ->
            ctx.client().execute { ScreenFlash.handle(p) }
        }
        ClientPlayNetworking.registerGlobalReceiver(BodyPayload.TYPE) { p, ctx ->
            ctx.client().execute { BodyFx.handle(p) }
        }
        // Shake and flash advance one 0.05 s step here; offset and render interpolate between
        // these steps with the partial tick.
        ClientTickEvents.END_CLIENT_TICK.register { mc ->
            ClientSelfTest.tick(mc)
            EffekPlayer.tick()
            BodyFx.tick()
            CameraShake.tick()
            ScreenFlash.tick()
        }
        HudRenderCallback.EVENT.register { g, delta -> ScreenFlash.render(g, delta) }
        // Leaving a world stops every tracked emitter and empties the list.
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ ->
            EffekPlayer.clear()
            BodyFx.clear()
        }
    }
}

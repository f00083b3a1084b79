package com.renreren.net

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_3222
import net.minecraft.class_8710

/** Registers the s2c payload types and provides a broadcast helper. */
object RenreRenNetwork {

    /** Register payload types. */
    fun register() {
        // A payload must be registered here before send is used with it, or its codec is unknown
        // for the play phase.
        PayloadTypeRegistry.playS2C().register(SpawnEffekPayload.TYPE, SpawnEffekPayload.CODEC)
        PayloadTypeRegistry.playS2C().register(ShakePayload.TYPE, ShakePayload.CODEC)
        PayloadTypeRegistry.playS2C().register(FlashPayload.TYPE, FlashPayload.CODEC)
        PayloadTypeRegistry.playS2C().register(BodyPayload.TYPE, BodyPayload.CODEC)
    }

    /**
     * Send [payload] to each player in [players], skipping any that can't receive it.
     */
    fun send(players: Collection<class_3222>, payload: class_8710) {
        for (player in players) {
            // canSend is false for clients that did not register this payload type. Those players
            // are skipped rather than sent an unknown packet, and an empty collection sends
            // nothing.
            if (ServerPlayNetworking.canSend(player, payload.method_56479())) {
                ServerPlayNetworking.send(player, payload)
            }
        }
    }

}

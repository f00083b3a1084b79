// Stand-in for Cobblemon's server start: loads the action effects and registers its `pokespawn` command.
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.moves.animations.ActionEffects
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.mojang.brigadier.ArgumentType
import com.mojang.brigadier.StringReader
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.class_2170
import net.minecraft.class_2561
import net.minecraft.server.MinecraftServer

object Cobblemon {
    /** The rest of the line. */
    private val PROPERTIES = object : ArgumentType<String> {
        override fun parse(reader: StringReader) = reader.string.substring(reader.cursor).also { reader.cursor = reader.string.length }
    }

    fun onServerStarting(server: MinecraftServer) {
        ActionEffects.load()
        server.method_3734().dispatcher.register(
            class_2170.method_9247("pokespawn").requires { it.method_9259(2) }.then(
                class_2170.method_9244("properties", PROPERTIES).executes { ctx ->
                    val player = ctx.source.method_9207()
                    val entity = PokemonProperties.parse(ctx.getArgument("properties", String::class.java)).createEntity(player.method_37908())
                    // three blocks in front of the player, facing it
                    val yaw = Math.toRadians(player.method_36454().toDouble())
                    entity.method_5808(player.method_23317() - sin(yaw) * 3, player.method_23318(), player.method_23321() + cos(yaw) * 3, player.method_36454() + 180f, 0f)
                    ctx.source.method_9225().method_8649(entity)
                    ctx.source.method_9226({ class_2561.method_43470("Spawned ${entity.method_5477().string}") }, false)
                    1
                },
            ),
        )
    }
}

/*
 * Registers a debug command tree for players with permission level 2. Its subcommands read either
 * an effect id or two bounded floats, and pass them to play or squash. Both handlers pick their
 * subject through nearest, which returns the closest PokemonEntity around the command source's
 * entity. play falls back to the player and sends one SpawnEffekPayload to every player in the
 * source's world, then echoes feedback. squash gives up when no Pokémon is found, and otherwise
 * hands the entity to FxScale.pulse.
 */
package com.renreren.command

import com.renreren.net.RenreRenNetwork
import com.renreren.net.Placement
import com.renreren.net.SpawnEffekPayload
import com.renreren.scale.FxScale
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.FloatArgumentType
import com.mojang.brigadier.context.CommandContext
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2232
import net.minecraft.class_2561

/**
 * RenreRen debug commands (permission level 2). Effects play on the nearest Pokémon
 * within 24 blocks, or on the player if none is near.
 */
object RenreRenCommand {
    fun register(dispatcher: CommandDispatcher<class_2168>) {
        // The play and between branches both call play(it, false), so they build identical
        // payloads; only ground switches the placement.
        dispatcher.register(
            class_2170.method_9247("renreren").requires { it.method_9259(2) }

                // /renreren play <effek> — at the nearest Pokémon (else you)
                .then(class_2170.method_9247("play").then(class_2170.method_9244("effek", class_2232.method_9441()).executes { play(it, false) }))
                // /renreren ground <effek> — placed on the ground
                .then(class_2170.method_9247("ground").then(class_2170.method_9244("effek", class_2232.method_9441()).executes { play(it, true) }))
                // /renreren between <effek> — same as play; the effect aims at you
                .then(class_2170.method_9247("between").then(class_2170.method_9244("effek", class_2232.method_9441()).executes { play(it, false) }))

                // /renreren squash <width> <height> — squash+stretch pulse on the nearest Pokémon
                .then(
                    class_2170.method_9247("squash").then(
                        class_2170.method_9244("width", FloatArgumentType.floatArg(0.1f, 4f)).then(
                            class_2170.method_9244("height", FloatArgumentType.floatArg(0.1f, 4f))
                                .executes { squash(it) },
                        ),
                    ),
                ),
        )
    }

    /**
     * Yields null in two cases: the source has no entity, so let is skipped, or the search box
     * holds no PokemonEntity. Among several hits, minByOrNull keeps the first one with the
     * smallest distance to the source position.
     */
    private fun nearest(ctx: CommandContext<class_2168>) =
        ctx.source.method_9228()?.let { p ->
            ctx.source.method_9225().method_18467(PokemonEntity::class.java, p.method_5829().method_1014(24.0))
                .minByOrNull { it.method_5707(ctx.source.method_9222()) }
        }

    /**
     * ground chooses GROUND over LOCATOR placement. When the fallback made the player the target,
     * the aim id becomes -1 so the effect is not aimed back at itself.
     */
    private fun play(ctx: CommandContext<class_2168>, ground: Boolean): Int {
        val id = class_2232.method_9443(ctx, "effek")
        val player = ctx.source.method_9207()
        val target = nearest(ctx) ?: player
        RenreRenNetwork.send(
            ctx.source.method_9225().method_18456(),
            SpawnEffekPayload(
                id,
                target.method_5628(), listOf("target", "middle", "root"),
                if (target == player) -1 else player.method_5628(), listOf("target", "middle", "root"),
                placement = if (ground) Placement.GROUND else Placement.LOCATOR,
                follow = false, scale = 1f, sizeScale = true,
                offset = floatArrayOf(0f, 0f, 0f), speed = 1f, params = floatArrayOf(), lifeTicks = 0,
            ),
        )
        // The message is built inside a lambda and names whichever entity was picked, Pokémon or
        // player.
        ctx.source.method_9226({ class_2561.method_43470("Playing $id on ${target.method_5477().string}") }, false)
        return 1
    }

    private fun squash(ctx: CommandContext<class_2168>): Int {
        // Unlike play, there is no fallback to the player, so the command reports 0 when nothing
        // is near.
        val target = nearest(ctx) ?: return 0
        // width and height are already limited to 0.1–4 by their argument parsers; the three
        // integers are passed unchanged.
        FxScale.pulse(
            target,
            FloatArgumentType.getFloat(ctx, "width"),
            FloatArgumentType.getFloat(ctx, "height"),
            4,
            10,
            10,
        )
        return 1
    }
}

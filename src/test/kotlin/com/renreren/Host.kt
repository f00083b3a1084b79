package com.renreren

import com.bedrockk.molang.runtime.MoLangRuntime
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext
import com.cobblemon.mod.common.api.moves.animations.ActionEffects
import com.cobblemon.mod.common.api.moves.animations.TargetsProvider
import com.cobblemon.mod.common.api.moves.animations.UsersProvider
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.impl.Game
import net.minecraft.class_1297
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_9129

/** The stand-in game in this JVM: the mod loaded from fabric.mod.json, a world open, ticks run on demand, printed lines caught. */
object Host {
    val dir = Files.createTempDirectory("renreren")
    private val printed = ByteArrayOutputStream()
    val client: class_310

    init {
        // This must come before Game.initialize so the mod writes renreren.json under dir, where
        // JobsTest reads it.
        FabricLoader.getInstance().configDir = dir.resolve("config")
        Game.initialize(client = true)
        client = class_310(dir.toFile())
        client.openWorld()
        // Output printed before this point goes to the real stdout and is never returned by tick.
        // Autoflush makes each line readable at once.
        System.setOut(PrintStream(printed, true))
    }

    val server get() = client.method_1576()!!
    val world get() = server.method_30002()
    val player get() = client.field_1724!!

    /** Runs [n] ticks (each with its frame) and returns what printed meanwhile, with what printed just before. */
    fun tick(n: Int = 1): String {
        repeat(n) { client.tick() }
        // Reading resets the buffer, so each call returns only what printed since the previous
        // call; tick(0) just drains it.
        return printed.toString().also { printed.reset() }
    }

    fun command(line: String, ticks: Int = 2): String {
        // The command runs as the player, so "nearest" and "in range" are measured from the
        // player.
        server.method_3734().method_44252(server.sourceOf(player), line)
        return tick(ticks)
    }

    fun spawn(species: String, x: Double, z: Double, yaw: Float = 0f): PokemonEntity =
        PokemonProperties.parse(species).createEntity(world).also {
            // Every spawn stands at y 64 with pitch 0, which is what the expected positions in the
            // tests assume.
            it.method_5808(x, 64.0, z, yaw, 0f)
            world.method_8649(it)
        }

    /**
     * An id with no registered timeline throws here instead of playing nothing.
     */
    fun play(id: class_2960, user: class_1297, vararg targets: class_1297) = ActionEffects.actionEffects[id]!!.let {
        it.run(ActionEffectContext(it, providers = listOf(UsersProvider(user), TargetsProvider(targets.toList())), runtime = MoLangRuntime(), level = world))
    }

    /** The payloads sent and not yet delivered, decoded; they are taken off the way. */
    fun sent(): List<Any?> = ServerPlayNetworking.outbox.map { (type, bytes) ->
        PayloadTypeRegistry.playS2C().codecs[type]!!.decode(class_9129(bytes))
    }.also { ServerPlayNetworking.outbox.clear() }

    /** Runs [body] with a config flag turned off through [flag], then turns it back on. */
    fun off(flag: (Boolean) -> Unit, body: () -> Unit) {
        flag(false)
        // The flag always ends up true, even if body throws; a flag that started off would not be
        // restored to off.
        try { body() } finally { flag(true) }
    }

    /** Removes every Pokémon (their emitters stop) and what is left of earlier effects. */
    fun clear() {
        // A test may leave the world, so the next test reopens it.
        if (client.field_1687 == null) client.openWorld()
        // The player is kept, since player, command sources and ranges all depend on it.
        world.entities.filter { it !== player }.forEach { it.method_31472() }
        // Forty ticks let stopping emitters and leftover motions print and run out; that output is
        // thrown away with the outbox.
        tick(40)
        ServerPlayNetworking.outbox.clear()
    }
}

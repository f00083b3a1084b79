// Stand-in for Fabric Loader's game start: reads fabric.mod.json, calls the entrypoints and runs the chosen mode.
package net.fabricmc.loader.impl

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.ModInitializer
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.GameTestServer
import net.minecraft.class_310

object Game {
    private val entrypoints: JsonObject by lazy {
        val mod = Game::class.java.classLoader.getResourceAsStream("fabric.mod.json")!!.reader().use { JsonParser.parseReader(it) }
        mod.asJsonObject.getAsJsonObject("entrypoints")
    }

    /** The classes named under [key]; an entry is a class name or `{"adapter": ..., "value": ...}`. */
    fun entrypointClasses(key: String): List<Class<*>> = entrypoints.getAsJsonArray(key)?.map {
        val name = if (it.isJsonObject) it.asJsonObject.get("value").asString else it.asString
        Class.forName(name, true, Game::class.java.classLoader)
    } ?: emptyList()

    /** A Kotlin `object` through its INSTANCE, else a new instance. */
    fun entrypoints(key: String): List<Any> = entrypointClasses(key).map { cls ->
        runCatching { cls.getField("INSTANCE").get(null) }.getOrNull() ?: cls.getDeclaredConstructor().newInstance()
    }

    /** Creates `config/`, then calls every `main` entrypoint, and in client mode every `client` one. */
    fun initialize(client: Boolean) {
        Files.createDirectories(FabricLoader.getInstance().configDir)
        entrypoints("main").forEach { (it as ModInitializer).onInitialize() }
        if (client) entrypoints("client").forEach { (it as ClientModInitializer).onInitializeClient() }
    }

    @JvmStatic
    fun start(args: Array<String>) {
        val gameTest = System.getProperty("fabric-api.gametest") != null
        initialize(!gameTest)
        if (gameTest) exitProcess(if (GameTestServer.run(entrypointClasses("fabric-gametest"))) 0 else 1)
        class_310(File(".")).run("--quickPlaySingleplayer" in args)
        exitProcess(0)
    }
}

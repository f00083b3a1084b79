// Stand-in for Fabric Loader's launcher (Knot): weaves the mod's mixins with sponge-mixin and starts the game through a transforming class loader.
package net.fabricmc.loader.launch

import com.google.gson.JsonParser
import java.io.InputStream
import java.net.URL
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.spongepowered.asm.launch.MixinBootstrap
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual
import org.spongepowered.asm.mixin.MixinEnvironment
import org.spongepowered.asm.mixin.Mixins
import org.spongepowered.asm.mixin.transformer.IMixinTransformer
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory
import org.spongepowered.asm.service.IClassBytecodeProvider
import org.spongepowered.asm.service.IClassProvider
import org.spongepowered.asm.service.IGlobalPropertyService
import org.spongepowered.asm.service.IMixinInternal
import org.spongepowered.asm.service.IMixinServiceBootstrap
import org.spongepowered.asm.service.IPropertyKey
import org.spongepowered.asm.service.MixinServiceAbstract

object Launcher {
    private val parent: ClassLoader = Launcher::class.java.classLoader
    val game = GameClassLoader(parent)

    /** Start: `--quickPlaySingleplayer NAME` opens a world at once; `-Dfabric-api.gametest` runs the game tests. */
    @JvmStatic
    fun main(args: Array<String>) {
        // Reads only the one fabric.mod.json on the class path, where Fabric Loader also discovers
        // mods in the mods folder.
        val mod = parent.getResourceAsStream("fabric.mod.json")!!.reader().use { JsonParser.parseReader(it) }.asJsonObject
        MixinBootstrap.init()
        val client = System.getProperty("fabric-api.gametest") == null
        // Picks the side from the game-test property alone; Fabric Loader takes it from whether a
        // client or a dedicated server is launched.
        MixinEnvironment.getDefaultEnvironment().setSide(if (client) MixinEnvironment.Side.CLIENT else MixinEnvironment.Side.SERVER)
        // Each entry must be a plain config name here; Fabric also takes objects naming a config
        // and its environment.
        mod.getAsJsonArray("mixins").forEach { Mixins.addConfiguration(it.asString) }
        val gotoPhase = MixinEnvironment::class.java.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase::class.java)
        gotoPhase.isAccessible = true
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT)
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT)
        Thread.currentThread().contextClassLoader = game
        game.loadClass("net.fabricmc.loader.impl.Game").getMethod("start", Array<String>::class.java).invoke(null, args)
    }

    fun bytes(name: String): ByteArray? = parent.getResourceAsStream(name.replace('.', '/') + ".class")?.use { it.readBytes() }
}

/** Defines the mod, its mixin targets and the stand-in host from the parent's bytes, passed through the mixin transformer. */
class GameClassLoader(parent: ClassLoader) : ClassLoader("game", parent) {
    private val shared = listOf(
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "kotlin.", "org.spongepowered.", "org.objectweb.asm.",
        "com.google.gson.", "org.slf4j.", "org.joml.", "net.fabricmc.loader.launch.",
    )

    override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
        if (shared.any { name.startsWith(it) }) return super.loadClass(name, resolve)
        findLoadedClass(name)?.let { return it }
        val bytes = Launcher.bytes(name) ?: return super.loadClass(name, resolve)
        val woven = MixinService.transformer.transformClassBytes(name, name, bytes)
        defineClass(name, woven, 0, woven.size)
    }
}

class MixinService : MixinServiceAbstract(), IClassProvider, IClassBytecodeProvider {
    override fun getName() = "RenreRen stand-in launcher"
    override fun isValid() = true
    override fun getClassProvider() = this
    override fun getBytecodeProvider() = this
    override fun getTransformerProvider() = null
    override fun getClassTracker() = null
    override fun getAuditTrail() = null
    override fun getPlatformAgents() = listOf("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault")
    override fun getPrimaryContainer() = ContainerHandleVirtual(name)
    override fun getResourceAsStream(name: String): InputStream? = Launcher::class.java.classLoader.getResourceAsStream(name)

    override fun offer(internal: IMixinInternal) {
        if (internal is IMixinTransformerFactory) transformer = internal.createTransformer()
        super.offer(internal)
    }

    @Deprecated("unused by Mixin 0.8") override fun getClassPath() = arrayOf<URL>()
    override fun findClass(name: String): Class<*> = Class.forName(name, true, Launcher.game)
    override fun findClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, Launcher.game)
    override fun findAgentClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, Launcher::class.java.classLoader)

    override fun getClassNode(name: String) = getClassNode(name, true)
    override fun getClassNode(name: String, runTransformers: Boolean) = getClassNode(name, runTransformers, 0)
    /**
     * Ignores runTransformers and reads the parent's untouched bytes, where Fabric's mixin service
     * can hand back bytes already run through its own transformers.
     */
    override fun getClassNode(name: String, runTransformers: Boolean, readerFlags: Int): ClassNode {
        val bytes = Launcher.bytes(name) ?: throw ClassNotFoundException(name)
        return ClassNode().also { ClassReader(bytes).accept(it, readerFlags) }
    }

    companion object {
        lateinit var transformer: IMixinTransformer
    }
}

class MixinServiceBootstrap : IMixinServiceBootstrap {
    override fun getName() = "RenreRen stand-in launcher"
    override fun getServiceClassName(): String = MixinService::class.java.name
    override fun bootstrap() = Unit
}

class GlobalProperties : IGlobalPropertyService {
    private class Key(val name: String) : IPropertyKey
    private val keys = HashMap<String, Key>()
    private val values = HashMap<IPropertyKey, Any?>()

    override fun resolveKey(name: String): IPropertyKey = keys.getOrPut(name) { Key(name) }
    @Suppress("UNCHECKED_CAST") override fun <T> getProperty(key: IPropertyKey): T = values[key] as T
    override fun setProperty(key: IPropertyKey, value: Any?) { values[key] = value }
    @Suppress("UNCHECKED_CAST") override fun <T> getProperty(key: IPropertyKey, defaultValue: T): T = (values[key] ?: defaultValue) as T
    override fun getPropertyString(key: IPropertyKey, defaultValue: String): String = values[key]?.toString() ?: defaultValue
}

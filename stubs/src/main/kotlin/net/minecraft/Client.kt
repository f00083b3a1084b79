// Stand-in for Minecraft's client (intermediary names): the game loop, screens, options, world creation, and a renderer that prints what differs from a plain scene.
package net.minecraft

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.function.Consumer
import java.util.function.Function
import kotlin.concurrent.thread
import kotlin.math.abs
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.minecraft.server.MinecraftServer
import org.joml.Vector3f
import virtuoel.pehkui.api.ScaleTypes

/** Screen. */
open class class_437

/** TitleScreen. */
class class_442 : class_437()

/** Overlay. */
class class_4071

/** Framebuffer. */
class class_276

/** GameOptions, kept in options.txt. */
class class_315(runDirectory: File) {
    private val file = File(runDirectory, "options.txt")
    @JvmField var field_41785 = !file.exists() || "onboardAccessibility:true" in file.readText()
    @JvmField var field_1842 = false
    @JvmField var field_1837 = true

    /**
     * Only these three keys are written, replacing the whole file, while Minecraft's options save
     * writes every option it keeps.
     */
    fun method_1640() = file.writeText("onboardAccessibility:$field_41785\nhideGui:$field_1842\npauseOnLostFocus:$field_1837\n")
}

/** ScreenshotRecorder: there is no renderer, so no image. */
object class_318 {
    @JvmStatic
    fun method_22690(directory: File, name: String?, framebuffer: class_276, consumer: Consumer<class_2561>) {
        val text = class_2561.method_43470("Screenshot ${name ?: ""} not saved: the stand-in renderer draws no image")
        println("[screenshot] ${text.string}")
        consumer.accept(text)
    }
}

/** RenderTickCounter. */
fun interface class_9779 {
    fun method_60637(ignoreFreeze: Boolean): Float
}

/** DrawContext: each fill prints its rectangle and colour. */
class class_332(private val out: (String) -> Unit) {
    /**
     * Width and height are fixed at 854 by 480 in this stub, while Minecraft's draw context
     * returns the window's current scaled size.
     */
    fun method_51421() = 854
    fun method_51443() = 480
    fun method_25294(x1: Int, y1: Int, x2: Int, y2: Int, argb: Int) = out("[hud] fill ($x1, $y1)-($x2, $y2) colour #%08X".format(argb))
}

/** VertexConsumerProvider. */
interface class_4597

/** Camera: takes yaw and pitch from the entity it follows. */
open class class_4184 {
    private var yaw = 0f
    private var pitch = 0f
    var position: class_243 = class_243.field_1353

    fun method_19321(area: class_1922, focused: class_1297, thirdPerson: Boolean, inverseView: Boolean, tickDelta: Float) {
        // The eye sits at a fixed 1.62 above the entity, and the third-person and inverse-view
        // flags are ignored here; Minecraft uses the focused entity's interpolated eye height and
        // pulls the camera back in third person.
        position = focused.method_30950(tickDelta).method_1031(0.0, 1.62, 0.0)
        method_19325(focused.method_5705(tickDelta), focused.pitch)
    }

    protected fun method_19325(yaw: Float, pitch: Float) { this.yaw = yaw; this.pitch = pitch }
    fun method_19330() = yaw
    fun method_19329() = pitch
}

/** EntityRenderer: a draw is where the pose's translation puts the entity, at its Pehkui model scale. */
open class class_897(private val dispatcher: class_898) {
    fun method_3936(entity: class_1297, yaw: Float, tickDelta: Float, matrices: class_4587, vertexConsumers: class_4597, light: Int) {
        val scale = floatArrayOf(ScaleTypes.MODEL_WIDTH.getScaleData(entity).scale, ScaleTypes.MODEL_HEIGHT.getScaleData(entity).scale)
        dispatcher.draws.getOrPut(entity) { mutableListOf() } += matrices.translation() to scale
    }
}

/** EntityRenderDispatcher. */
open class class_898 {
    val draws = LinkedHashMap<class_1297, MutableList<Pair<Vector3f, FloatArray>>>()
    val shadows = HashSet<class_1297>()
    private val renderer = class_897(this)

    fun method_3954(entity: class_1297, x: Double, y: Double, z: Double, yaw: Float, tickDelta: Float, matrices: class_4587, vertexConsumers: class_4597, light: Int) {
        matrices.method_22903()
        matrices.method_22904(x, y, z)
        renderer.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light)
        // Every rendered entity goes into the shadow set in this stub; Minecraft draws a shadow
        // only when entity shadows are on in the options, the renderer has a positive shadow
        // radius and the entity is not invisible.
        method_23166(matrices, entity)
        matrices.method_22909()
    }

    /** Draws the entity's shadow. */
    private fun method_23166(matrices: class_4587, entity: class_1297) { shadows += entity }
}

/** IntegratedServerLoader. */
class class_7196(private val client: class_310) {
    fun method_41895(name: String, levelInfo: class_1940, options: class_5285, presets: Function<class_5455, class_7723>, parent: class_437) {
        val dimensions = presets.apply(class_5455())
        println("[world] creating ${dimensions.preset} world '$name' (${levelInfo.gameMode.name}, ${levelInfo.difficulty.name})")
        client.openWorld()
    }
}

/** MinecraftClient: one thread, 20 ticks a second; a frame after each tick. */
class class_310(@JvmField val field_1697: File) {
    @JvmField var field_1687: class_638? = null
    @JvmField var field_1724: class_746? = null
    @JvmField val field_1690 = class_315(field_1697)
    @JvmField var field_1755: class_437? = if (field_1690.field_41785) class_437() else class_442()
    private var server: MinecraftServer? = null
    private var running = true
    private var frame = 0
    private val tasks = ConcurrentLinkedQueue<Runnable>()
    private val camera = class_4184()
    private val dispatcher = class_898()

    init {
        instance = this
    }

    fun method_1493() = false
    fun method_1507(screen: class_437?) { field_1755 = screen }
    fun method_1522() = class_276()
    fun method_1576() = server
    fun method_1592() { running = false }
    fun method_18506(): class_4071? = null
    fun method_41735() = class_7196(this)
    fun execute(task: Runnable) { tasks += task }

    /** Starts a new server with a flat world and puts the player at its fixed spot. */
    fun openWorld() {
        val server = MinecraftServer().also { this.server = it }
        val world = server.method_30002()
        val player = class_746(world)
        player.method_5808(0.5, 64.0, 0.5, 0f, 0f)
        world.method_8649(player)
        field_1687 = class_638(world, this)
        field_1724 = player
        field_1755 = null
        server.start()
    }

    fun leaveWorld() {
        server = null
        field_1687 = null
        field_1724 = null
        field_1755 = class_442()
    }

    /** Server tick, packets to the client, client tasks, END_CLIENT_TICK, then one frame. */
    fun tick() {
        // The integrated server ticks on this thread, once per client tick, whereas in Minecraft
        // it runs on a thread of its own at its own pace.
        server?.tick()
        if (field_1687 != null) ClientPlayNetworking.deliver(this)
        while (true) (tasks.poll() ?: break).run()
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this)
        render()
    }

    /** Runs until stopped; with [quickPlay] a world opens at once, each input line is the player's command, and [LINGER_TICKS] after the end of input the world is left. */
    fun run(quickPlay: Boolean) {
        val input = LinkedBlockingQueue<String>()
        if (quickPlay) {
            openWorld()
            thread(isDaemon = true) {
                System.`in`.bufferedReader().forEachLine { input.put(it) }
                input.put(END)
            }
        }
        var leaveIn = -1
        while (running) {
            val start = System.nanoTime()
            while (leaveIn < 0) {
                val line = input.poll() ?: break
                val server = server ?: break
                val player = field_1724 ?: break
                if (line === END) {
                    leaveIn = LINGER_TICKS
                } else if (line.isNotBlank()) {
                    server.execute { server.method_3734().method_44252(server.sourceOf(player), line) }
                }
            }
            tick()
            if (leaveIn > 0 && --leaveIn == 0) {
                field_1687?.method_8525()
                method_1592()
            }
            MinecraftServer.waitForNextTick(start)
        }
    }

    /** One frame: only what differs from a plain scene prints, one line each. */
    private fun render() {
        frame++
        val world = field_1687 ?: return
        val player = field_1724 ?: return
        val out = { line: String -> println("[frame $frame] $line") }
        camera.method_19321(world, player, false, false, 1f)
        if (camera.method_19330() != player.method_36454() || camera.method_19329() != player.pitch) {
            out("[camera] turned by yaw %+.2f, pitch %+.2f".format(camera.method_19330() - player.method_36454(), camera.method_19329() - player.pitch))
        }
        val cam = camera.position
        val matrices = class_4587()
        dispatcher.draws.clear()
        dispatcher.shadows.clear()
        val entities = world.entities.filter { it !== player }
        for (e in entities) {
            val p = e.method_30950(1f)
            dispatcher.method_3954(e, p.field_1352 - cam.field_1352, p.field_1351 - cam.field_1351, p.field_1350 - cam.field_1350, e.method_36454(), 1f, matrices, object : class_4597 {}, 0xF000F0)
        }
        for (e in entities) {
            val draws = dispatcher.draws[e]
            if (draws.isNullOrEmpty()) {
                out("[entity] $e not drawn")
                continue
            }
            val own = e.method_30950(1f)
            val described = draws.map { (t, scale) ->
                val offset = class_243(cam.field_1352 + t.x - own.field_1352, cam.field_1351 + t.y - own.field_1351, cam.field_1350 + t.z - own.field_1350)
                listOfNotNull(
                    if (offset.method_1033() > 1e-3) "offset $offset" else null,
                    if (abs(scale[0] - 1f) > 1e-3 || abs(scale[1] - 1f) > 1e-3) "scaled %.2f x %.2f".format(scale[0], scale[1]) else null,
                ).joinToString(" ")
            }
            val shadow = e in dispatcher.shadows
            if (draws.size > 1 || !shadow || described.any { it.isNotEmpty() }) {
                out("[entity] $e drawn ${draws.size}x: ${described.joinToString("; ") { it.ifEmpty { "in place" } }}${if (shadow) "" else ", no shadow"}")
            }
        }
        HudRenderCallback.EVENT.invoker().onHudRender(class_332(out)) { 1f }
        ParticleEmitter.drawAll(1f, out)
    }

    companion object {
        private const val END = "\u0000end"
        /** Ticks the game goes on after the end of input, so what the last commands started is drawn. */
        private const val LINGER_TICKS = 40
        private lateinit var instance: class_310

        @JvmStatic fun method_1551() = instance
    }
}

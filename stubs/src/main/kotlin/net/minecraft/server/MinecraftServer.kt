// Stand-in for Minecraft's integrated server: one flat world, queued tasks, commands and the per-tick work of the hosted mods.
package net.minecraft.server

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.scheduling.ServerTaskTracker
import com.cobblemon.mod.common.battles.BattleRegistry
import java.util.concurrent.ConcurrentLinkedQueue
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.minecraft.class_1297
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_243
import net.minecraft.class_3218
import virtuoel.pehkui.api.ScaleRegistries

open class MinecraftServer {
    private val tasks = ConcurrentLinkedQueue<Runnable>()
    private val overworld = class_3218(this)
    private val commands = class_2170()

    fun method_30002() = overworld
    fun method_3734() = commands
    fun method_3739() = class_2168(this, overworld, null, class_243.field_1353, 4)
    fun execute(task: Runnable) { tasks += task }

    /** The command source of [entity], with cheats on. */
    fun sourceOf(entity: class_1297) = class_2168(this, overworld, entity, entity.method_19538(), 4)

    /** Loads Cobblemon's action effects, then registers the commands. */
    fun start() {
        Cobblemon.onServerStarting(this)
        CommandRegistrationCallback.EVENT.invoker().register(commands.dispatcher, null, null)
    }

    /** Queued tasks, Cobblemon's scheduler, battles, then Pehkui's scale ticking. */
    open fun tick() {
        while (true) (tasks.poll() ?: break).run()
        ServerTaskTracker.tick()
        BattleRegistry.tick()
        // Minecraft's server makes no such call; Pehkui's scales advance during each entity's own
        // tick.
        ScaleRegistries.tick()
    }

    companion object {
        /** Sleeps out the rest of a tick begun at [start] (nanoseconds): 20 ticks a second. */
        fun waitForNextTick(start: Long) = Thread.sleep(((50_000_000 - (System.nanoTime() - start)) / 1_000_000).coerceAtLeast(0))
    }
}

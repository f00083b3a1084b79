// Stand-in for Minecraft's game-test framework (intermediary names): each @class_6302 method runs on the server world until its checks pass or its ticks run out.
package net.minecraft

import java.lang.reflect.InvocationTargetException
import net.minecraft.server.MinecraftServer

/** GameTest. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class class_6302(val method_35932: Int = 100, val method_35936: String = "")

/** GameTestException. */
class class_4512(message: String) : RuntimeException(message)

/** TestContext. */
class class_4516(private val world: class_3218, private val origin: class_2338) {
    val eachTick = mutableListOf<Runnable>()
    val finalTasks = mutableListOf<Runnable>()

    fun method_35943() = world
    fun method_35978(v: class_243) = v.method_1031(origin.x.toDouble(), origin.y.toDouble(), origin.z.toDouble())
    fun method_46226(condition: Boolean, message: String) { if (!condition) throw class_4512(message) }
    fun method_49994(condition: Boolean, message: String) { if (condition) throw class_4512(message) }
    fun method_36040(runnable: Runnable) { eachTick += runnable }
    fun method_36018(runnable: Runnable) { finalTasks += runnable }
}

/** Runs the game tests of the given classes on a server with no client; true when all pass. */
object GameTestServer {
    private class Running(val name: String, val context: class_4516, val limit: Int) {
        var ticks = 0
    }

    fun run(classes: List<Class<*>>): Boolean {
        val server = MinecraftServer()
        server.start()
        val running = mutableListOf<Running>()
        var passed = 0
        var failed = 0
        fun report(test: Running, error: Throwable?) {
            if (error == null) passed++ else failed++
            println("[gametest] ${test.name} " + if (error == null) "passed after ${test.ticks} ticks" else "FAILED after ${test.ticks} ticks: $error")
        }
        for (cls in classes) {
            val instance = cls.getDeclaredConstructor().newInstance()
            for (method in cls.declaredMethods.filter { it.isAnnotationPresent(class_6302::class.java) }.sortedBy { it.name }) {
                // Tests sit 16 blocks apart along x with no structure placed; Minecraft places a
                // test structure for each test.
                val context = class_4516(server.method_30002(), class_2338(running.size * 16, 64, 0))
                val test = Running("${cls.simpleName}.${method.name}", context, method.getAnnotation(class_6302::class.java).method_35932)
                try {
                    method.invoke(instance, context)
                    running += test
                } catch (e: InvocationTargetException) {
                    report(test, e.targetException)
                }
            }
        }
        while (running.isNotEmpty()) {
            val start = System.nanoTime()
            server.tick()
            // A test passes on the first tick where all its tasks run without throwing, even if it
            // has none; Minecraft needs an explicit success before the timeout.
            running.removeIf { test ->
                test.ticks++
                try {
                    test.context.eachTick.forEach { it.run() }
                    test.context.finalTasks.forEach { it.run() }
                    report(test, null)
                    true
                } catch (e: Throwable) {
                    (test.ticks >= test.limit).also { if (it) report(test, e) }
                }
            }
            MinecraftServer.waitForNextTick(start)
        }
        println("[gametest] $passed passed, $failed failed")
        return failed == 0
    }
}

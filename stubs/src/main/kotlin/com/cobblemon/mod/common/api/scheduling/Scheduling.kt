// Stand-in for Cobblemon's server scheduler: tasks run on the server tick after their delay.
package com.cobblemon.mod.common.api.scheduling

import java.util.concurrent.CompletableFuture
import net.minecraft.class_1937

object ServerTaskTracker {
    private var now = 0L
    private val tasks = mutableListOf<Pair<Long, () -> Unit>>()

    fun schedule(ticks: Int, action: () -> Unit) { tasks += now + ticks.coerceAtLeast(1) to action }

    /** Called once per server tick. */
    fun tick() {
        now++
        val due = tasks.filter { it.first <= now }
        tasks.removeAll(due)
        due.forEach { it.second() }
    }
}

fun afterOnServer(ticks: Int, level: class_1937, action: () -> Unit) = ServerTaskTracker.schedule(ticks, action)

fun delayedFuture(seconds: Float): CompletableFuture<Unit> =
    CompletableFuture<Unit>().also { future -> ServerTaskTracker.schedule((seconds * 20).toInt()) { future.complete(Unit) } }

// Stand-in for Fabric API's event: handlers registered in order, called through one invoker.
package net.fabricmc.fabric.api.event

class Event<T>(private val combine: (List<T>) -> T) {
    private val handlers = mutableListOf<T>()

    /**
     * Fabric's Event can also register a listener under a phase; this stub has no phases.
     */
    fun register(handler: T) { handlers += handler }
    fun invoker(): T = combine(handlers.toList())
}

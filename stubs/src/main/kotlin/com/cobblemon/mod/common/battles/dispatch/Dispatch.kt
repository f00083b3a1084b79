// Stand-in for Cobblemon's battle dispatch results.
package com.cobblemon.mod.common.battles.dispatch

interface DispatchResult {
    fun canProceed(): Boolean
}

object GO : DispatchResult {
    override fun canProceed() = true
}

class UntilDispatch(private val condition: () -> Boolean) : DispatchResult {
    override fun canProceed() = condition()
}

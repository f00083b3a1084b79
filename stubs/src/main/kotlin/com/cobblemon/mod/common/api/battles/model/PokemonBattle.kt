// Stand-in for Cobblemon's battle: two sides, contexts, turns and the dispatch queue run on the server tick.
package com.cobblemon.mod.common.api.battles.model

import com.bedrockk.molang.runtime.VariableStruct
import com.cobblemon.mod.common.api.battles.interpreter.BattleContextManager
import com.cobblemon.mod.common.battles.BattleFormat
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.dispatch.DispatchResult
import com.cobblemon.mod.common.battles.dispatch.GO
import java.util.UUID

class PokemonBattle(val format: BattleFormat, val side1: BattleSide, val side2: BattleSide) {
    val battleId: UUID = UUID.randomUUID()
    var ended = false
    var turn = 0
    val contextManager = BattleContextManager()
    private val dispatches = ArrayDeque<() -> DispatchResult>()
    private var waiting: DispatchResult = GO

    init {
        side1.battle = this
        side2.battle = this
    }

    val activePokemon get() = side1.activePokemon + side2.activePokemon

    fun dispatch(dispatcher: () -> DispatchResult) { dispatches.addLast(dispatcher) }

    /** Runs queued dispatches in order; one that waits holds back the rest until it can go on. */
    fun runDispatches() {
        while (waiting.canProceed() && dispatches.isNotEmpty()) waiting = dispatches.removeFirst()()
    }

    fun addQueryFunctions(struct: VariableStruct): VariableStruct = struct.apply {
        map["battle"] = VariableStruct().addFunction("turn") { turn }.addFunction("is_ended") { ended }
    }
}

// Stand-in for Cobblemon's posing state: no renderer poses models here, so it holds no posed locators.
package com.cobblemon.mod.common.client.render.models.blockbench

import com.cobblemon.mod.common.client.render.MatrixWrapper

open class PosableState {
    val locatorStates = mutableMapOf<String, MatrixWrapper>()

    /** Locators named [name], or [name] followed by a number. */
    fun getMatchingLocators(name: String) = locatorStates.keys.filter { it == name || it.removePrefix(name).toIntOrNull() != null }
}

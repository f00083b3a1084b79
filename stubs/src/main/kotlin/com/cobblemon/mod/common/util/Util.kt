// Stand-in for Cobblemon's small utilities.
package com.cobblemon.mod.common.util

import com.cobblemon.mod.common.api.molang.ExpressionLike
import com.cobblemon.mod.common.api.molang.SingleExpression
import net.minecraft.class_2960

/**
 * Always one expression here; Cobblemon may build a list.
 */
fun String.asExpressionLike(): ExpressionLike = SingleExpression(this)

fun cobblemonResource(path: String): class_2960 = class_2960.method_60655("cobblemon", path)

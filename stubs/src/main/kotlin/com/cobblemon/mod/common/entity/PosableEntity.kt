// Stand-in for Cobblemon's posable entity.
package com.cobblemon.mod.common.entity

interface PosableEntity {
    val delegate: Any
}

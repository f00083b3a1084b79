// Stand-in for Cobblemon's Pokémon entity: a mob with its Pokémon, battle state, send-out beam and posing delegate.
package com.cobblemon.mod.common.entity.pokemon

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.entity.PosableEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID
import net.minecraft.class_1308
import net.minecraft.class_1937

class PokemonEntity(world: class_1937, val pokemon: Pokemon) :
    class_1308(world, pokemon.species.width, pokemon.species.height, pokemon.species.name), PosableEntity {
    /** 1 while being sent out of its ball, else 0. */
    var beamMode = 0
    var battleId: UUID? = null
    override val delegate = PosableState()

    init {
        pokemon.entity = this
    }

    fun isBattling() = battleId != null
}

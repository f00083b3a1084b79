/*
 * Initialises the mod on load: the config is read first, then keyframes, networking and scaling
 * are registered and the command is added to each dispatcher. Each time Cobblemon's action-effect
 * registry emits, BattleFx overrides are installed again.
 */
package com.renreren

import com.renreren.battle.BattleFx
import com.renreren.command.RenreRenCommand
import com.renreren.keyframe.RenreRenKeyframes
import com.renreren.net.RenreRenNetwork
import com.renreren.scale.FxScale
import com.cobblemon.mod.common.api.moves.animations.ActionEffects
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.minecraft.class_2960
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object RenreRen : ModInitializer {
    const val ID = "renreren"

    val LOGGER: Logger = LoggerFactory.getLogger("RenreRen")

    /**
     * Only the exact JVM property value true enables debug logging.
     */
    val debug = System.getProperty("renreren.debug") == "true"

    lateinit var config: RenreRenConfig
        private set

    fun id(path: String): class_2960 = class_2960.method_60655(ID, path)

    override fun onInitialize() {
        // Loaded first because config is lateinit and BattleFx reads it.
        config = RenreRenConfig.load()
        RenreRenKeyframes.register()
        RenreRenNetwork.register()
        FxScale.register()

        ActionEffects.observable.subscribe { BattleFx.installOverrides() }

        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            RenreRenCommand.register(dispatcher)
        }

        LOGGER.info("RenreRen initialised")
    }
}

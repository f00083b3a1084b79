package com.renreren

import com.google.gson.GsonBuilder
import java.nio.file.Files
import net.fabricmc.loader.api.FabricLoader

/**
 * Lives at config/renreren.json.
 */
class RenreRenConfig {
    /**
     * When on, RenreRen's timelines replace Cobblemon's defaults wherever
     * both define the same effect -- Cobblemon's defaults still fill in
     * the rest.
     */
    var overrideCobblemonEffects = true

    /** Ability animations. */
    var abilityEffects = true

    var pehkuiScaling = true
    var fieldEffects = true
    var bodyMotion = true

    /** Impact shake at the hit moment. On by default. */
    var cameraShake = true

    /** Strength multiplier for the camera shake. */
    var cameraShakeStrength = 1f

    /** Screen flash at the hit moment. On by default. */
    var screenFlash = true

    /** Strength multiplier for the screen flash. */
    var screenFlashStrength = 1f

    /** Multiplies the size of every RenreRen-spawned visual by this much. */
    var effectScale = 1f

    /** Scales effects with the size of the Pokemon they belong to. */
    var scaleWithPokemonSize = true

    companion object {
        private val gson = GsonBuilder().setPrettyPrinting().create()

        /**
         * Never throws. A missing, empty or unreadable file all yield defaults.
         */
        fun load(): RenreRenConfig {
            val path = FabricLoader.getInstance().configDir.resolve("renreren.json")
            val config = try {
                // Gson returns null for empty input, hence the fallback. Keys absent from the file
                // keep the property defaults.
                if (Files.exists(path)) gson.fromJson(Files.readString(path), RenreRenConfig::class.java) ?: RenreRenConfig()
                else RenreRenConfig()
            } catch (e: Exception) {
                RenreRen.LOGGER.error("Failed to read {}, using defaults", path, e)
                RenreRenConfig()
            }
            try {
                // Written back after every load, so newly added options appear in the file. An
                // unreadable file gets overwritten with defaults here.
                Files.writeString(path, gson.toJson(config))
            } catch (e: Exception) {
                RenreRen.LOGGER.warn("Could not write {}", path, e)
            }
            return config
        }
    }
}

// Stand-in for Fabric Loader's FabricLoader: the game's config folder.
package net.fabricmc.loader.api

import java.nio.file.Path

class FabricLoader private constructor() {
    /** `config/` in the folder the game runs in; the launcher creates it. */
    var configDir: Path = Path.of("config").toAbsolutePath()

    companion object {
        private val instance = FabricLoader()

        @JvmStatic fun getInstance() = instance
    }
}

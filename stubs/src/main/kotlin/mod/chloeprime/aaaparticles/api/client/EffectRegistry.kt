// Stand-in for AAAParticles' effect registry: an effect exists when assets/<ns>/effeks/<path>.efkefc is on the class path.
package mod.chloeprime.aaaparticles.api.client

import java.util.Optional
import java.util.concurrent.CompletableFuture
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter
import net.minecraft.class_2960

class EffectDefinition(val id: class_2960, val bytes: ByteArray) {
    fun play() = ParticleEmitter(id).also { ParticleEmitter.live += it }
}

class EffectHolder(private val id: class_2960, private val resource: String) {
    /** Reads the effect file; completes empty when it can't be read. */
    fun load(): CompletableFuture<Optional<EffectDefinition>> = CompletableFuture.completedFuture(
        Optional.ofNullable(EffectRegistry::class.java.classLoader.getResourceAsStream(resource)?.use { EffectDefinition(id, it.readBytes()) }),
    )
}

object EffectRegistry {
    @JvmStatic
    fun get(id: class_2960): EffectHolder? {
        val resource = "assets/${id.method_12836()}/effeks/${id.method_12832()}.efkefc"
        return if (EffectRegistry::class.java.classLoader.getResource(resource) != null) EffectHolder(id, resource) else null
    }
}

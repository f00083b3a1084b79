// Stand-in for AAAParticles' Effekseer emitter: kept alive by the renderer until stopped (a line then); each frame runs its pre-draw callbacks.
package mod.chloeprime.aaaparticles.api.client.effekseer

import net.minecraft.class_2960

class ParticleEmitter(val effect: class_2960) {
    private var stopped = false
    private var started = false
    private val callbacks = mutableListOf<(ParticleEmitter, Float) -> Unit>()
    val position = FloatArray(3)
    val rotation = FloatArray(3)
    var scale = 1f
        private set
    var playbackSpeed = 1f
        private set
    val dynamicInputs = HashMap<Int, Float>()

    /**
     * Only x is kept as the scale and y and z are ignored in this stub, unlike Effekseer, which
     * scales each axis on its own.
     */
    fun setScale(x: Float, y: Float, z: Float) { scale = x }
    fun setSpeed(speed: Float) { playbackSpeed = speed }
    fun setDynamicInput(index: Int, value: Float) { dynamicInputs[index] = value }
    fun setPosition(x: Float, y: Float, z: Float) { position[0] = x; position[1] = y; position[2] = z }
    fun setRotation(x: Float, y: Float, z: Float) { rotation[0] = x; rotation[1] = y; rotation[2] = z }
    fun addPreDrawCallback(callback: (ParticleEmitter, Float) -> Unit) { callbacks += callback }
    fun exists() = !stopped
    fun stop() {
        if (!stopped) println("[effek] $effect stops")
        stopped = true
    }

    companion object {
        val live = mutableListOf<ParticleEmitter>()

        /** One frame: a line for each emitter that starts, and every live emitter's pre-draw callbacks. */
        fun drawAll(partial: Float, out: (String) -> Unit) {
            live.removeIf { it.stopped }
            for (emitter in live.toList()) {
                emitter.callbacks.forEach { it(emitter, partial) }
                if (!emitter.started) {
                    emitter.started = true
                    val (x, y, z) = emitter.position.toList()
                    out("[effek] ${emitter.effect} starts at (%.2f, %.2f, %.2f) scale %.2f facing yaw %.0f".format(x, y, z, emitter.scale, Math.toDegrees(emitter.rotation[1].toDouble())))
                }
            }
        }
    }
}

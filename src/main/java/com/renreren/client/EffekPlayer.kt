package com.renreren.client

import com.renreren.RenreRen
import com.renreren.net.Placement
import com.renreren.net.SpawnEffekPayload
import com.cobblemon.mod.common.client.render.MatrixWrapper
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.entity.PosableEntity
import java.lang.ref.WeakReference
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import mod.chloeprime.aaaparticles.api.client.EffectRegistry
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter
import net.minecraft.class_1297
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_3532

/**
 * Client-side Effekseer emitter playback via AAAParticles.
 */
object EffekPlayer {

    private class Live(
        val emitter: ParticleEmitter,
        val source: WeakReference<class_1297>,
        val stopAt: Long,
    )

    private val live = ArrayList<Live>()
    private var ticks = 0L

    fun handle(p: SpawnEffekPayload) {
        val mc = class_310.method_1551()
        val level = mc.field_1687 ?: return
        val source = level.method_8469(p.sourceId) ?: return
        val aim = if (p.aimId >= 0) level.method_8469(p.aimId) else null
        val effect = EffectRegistry.get(p.effek)
        if (effect == null) {
            RenreRen.LOGGER.debug("Unknown effek {}", p.effek)
            return
        }
        // Loading is asynchronous. Playback is posted back to the client thread, and the source is
        // rechecked there because it may have been removed meanwhile.
        effect.load().thenAccept { opt ->
            val definition = opt.orElse(null) ?: return@thenAccept
            mc.execute {
                if (source.method_31481()) return@execute
                val emitter = definition.play()
                // Scale follows the pokemon's hitbox when both the payload and
                // the config allow it.
                val cfg = RenreRen.config
                val size = if (p.sizeScale && cfg.scaleWithPokemonSize) sizeFactor(source) else 1f
                val s = p.scale * cfg.effectScale * size
                emitter.setScale(s, s, s)
                if (p.speed != 1f) emitter.setSpeed(p.speed)
                // Payload params fill dynamic inputs from index 1 because place() overwrites input
                // 0 with the aim distance.
                for ((i, v) in p.params.withIndex()) emitter.setDynamicInput(i + 1, v)

                // This must be assigned before the first place() call. Without follow, place()
                // only reads it, so the emitter stays at its spawn origin.
                lateinit var followOrigin: class_243

                fun originAt(partial: Float): class_243 = if (p.placement == Placement.FIELD) {
                    fieldAnchor(source, aim, partial)
                } else {
                    val body = if (p.follow) BodyFx.offset(source, partial) else class_243.field_1353
                    anchor(source, p.locators, p.placement, partial)
                        .method_1019(localOffset(source, p.offset, s))
                        .method_1019(body)
                }

                // Positions the emitter and turns it toward the aim target, or
                // along the caster's view yaw when there is none.
                fun place(partial: Float) {
                    if (p.follow) followOrigin = originAt(partial)
                    val o = followOrigin
                    emitter.setPosition(o.field_1352.toFloat(), o.field_1351.toFloat(), o.field_1350.toFloat())

                    val dir = if (aim != null && !aim.method_31481()) {
                        anchor(aim, p.aimLocators, Placement.LOCATOR, partial)
                            .method_1019(BodyFx.offset(aim, partial))
                            .method_1020(o)
                    } else {
                        // No target: face along the caster's view yaw.
                        val yaw = Math.toRadians(source.method_5705(partial).toDouble())
                        // Yaw 0 faces +z and yaw 90° faces -x, matching fieldAnchor.
                        class_243(-sin(yaw), 0.0, cos(yaw))
                    }
                    // Keep flat effects level: project aim direction onto the
                    // horizontal plane unless placement is an actual locator.
                    val aimDir = if (p.placement != Placement.LOCATOR) class_243(dir.field_1352, 0.0, dir.field_1350) else dir
                    setForward(emitter, aimDir)
                    // Dynamic input 0 carries the aim distance in emitter scale units.
                    emitter.setDynamicInput(0, (dir.method_1033() / s).toFloat())
                }

                followOrigin = originAt(1f)
                place(1f)
                // Per-frame repositioning is only registered when the origin or the aim can
                // actually move.
                if (p.follow || aim != null) emitter.addPreDrawCallback { _, partial -> place(partial) }

                // Tracked so tick() can stop it once its life ends or the source is gone.
                val stopAt = if (p.lifeTicks > 0) ticks + p.lifeTicks.toLong() else Long.MAX_VALUE
                live.add(Live(emitter, WeakReference(source), stopAt))
            }
        }
    }

    fun tick() {
        ticks++
        val it = live.iterator()
        while (it.hasNext()) {
            val l = it.next()
            val src = l.source.get()
            // Emitters that already finished are dropped without calling stop.
            if (!l.emitter.exists()) {
                it.remove()
            } else if (ticks >= l.stopAt || src == null || src.method_31481()) {
                // Stop emitters whose lifetime ran out or whose source is gone.
                l.emitter.stop()
                it.remove()
            }
        }
    }

    fun clear() {
        for (l in live) l.emitter.stop()
        live.clear()
    }

    /** Emitter scale for [e]: mean of hitbox width and height relative to the base. */
    fun sizeFactor(e: class_1297): Float =
        class_3532.method_15363((e.method_17681() + e.method_17682()) / SIZE_BASE, 0.55f, 3.0f)

    /**
     * Preferred world-space anchor for the given entity.
     *
     * Posable entities publish solved locator positions (MatrixWrapper.origin);
     * the first matching locator of each requested name is tried in order.
     * Otherwise the anchor falls back to a fraction of the hitbox height.
     */
    fun anchor(e: class_1297, locators: List<String>, placement: Placement, partial: Float): class_243 {
        val base = e.method_30950(partial)
        if (placement == Placement.GROUND) return base // feet-level effects
        val state = (e as? PosableEntity)?.delegate as? PosableState
        if (state != null) {
            for (name in locators) {
                val match = state.getMatchingLocators(name).firstOrNull() ?: continue
                val wrapper: MatrixWrapper = state.locatorStates[match] ?: continue
                val o = wrapper.origin
                // Origins this close to zero are treated as untracked.
                if (o.method_1027() > 1e-6 && o.method_1025(base) < 64.0 * 64.0) return o
            }
        }
        // No posed locator in range: approximate geometrically from hitbox height.
        val h = e.method_17682().toDouble()
        // Only the first requested locator name picks the height fraction. "root" sits at the
        // feet.
        val frac = when (locators.firstOrNull()) {
            "root" -> 0.0
            "head" -> h * 0.85
            "mouth" -> h * 0.7
            "special" -> h * 0.7
            else -> h * 0.5
        }
        return base.method_1031(0.0, frac, 0.0)
    }

    /** Target position for FIELD placement: midpoint of the caster-target line. */
    private fun fieldAnchor(source: class_1297, aim: class_1297?, partial: Float): class_243 {
        val a = source.method_30950(partial)
        if (aim == null || aim.method_31481()) {
            // Three blocks ahead of the caster along its view yaw.
            val yaw = Math.toRadians(source.method_5705(partial).toDouble())
            return a.method_1031(-sin(yaw) * 3.0, 0.0, cos(yaw) * 3.0)
        }
        val b = aim.method_30950(partial)
        // The midpoint is (a + b) / 2.
        return a.method_1019(b).method_1021(0.5)
    }

    /** Caster-local offset, scaled and rotated by the caster's yaw into world axes. */
    private fun localOffset(e: class_1297, offset: FloatArray, s: Float): class_243 {
        // An all-zero offset skips the trigonometry.
        if (offset.all { it == 0f }) return class_243.field_1353
        val yaw = Math.toRadians(e.method_36454().toDouble())
        // The offset is multiplied by the emitter scale so it grows with the effect.
        val (ox, oy, oz) = Triple(offset[0] * s, offset[1] * s, offset[2] * s)
        return class_243(
            ox * cos(yaw) - oz * sin(yaw),
            oy.toDouble(),
            ox * sin(yaw) + oz * cos(yaw),
        )
    }

    // Turns the emitter to face along forward; near-zero vectors are ignored.
    private fun setForward(emitter: ParticleEmitter, forward: class_243) {
        // A squared length below 1e-8 (length under 1e-4) leaves the previous rotation in place.
        if (forward.method_1027() < 1.0e-8) return
        val horiz = sqrt(forward.field_1352 * forward.field_1352 + forward.field_1350 * forward.field_1350)
        // Forward (0,0,1) gives yaw 0 and (1,0,0) gives yaw π/2. Pitch is positive when pointing
        // downward.
        val yaw = atan2(forward.field_1352, forward.field_1350)
        val pitch = atan2(-forward.field_1351, horiz)
        emitter.setRotation(pitch.toFloat(), yaw.toFloat(), 0f)
    }

    private const val SIZE_BASE = 2.2f
}

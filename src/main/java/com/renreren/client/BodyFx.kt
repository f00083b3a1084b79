/*
 * Keeps per-entity lists of timed body motions received from the network and turns them, each
 * render frame, into an offset, lean, flip, yaw, visibility and clone layout for that entity.
 * handle adds a motion stamped with the current tick counter. tick advances that counter and drops
 * motions that have expired, lost their entity or outlived their battle. sample evaluates every
 * active motion at the frame's partial tick and sums their contributions into one Sample, which
 * transform applies to a pose stack. The active map, the shadow set and the tick counter are
 * shared state that these calls mutate, and hideShadow reports what sample last decided.
 */
package com.renreren.client

import com.renreren.RenreRen
import com.renreren.net.BodyPayload
import com.renreren.net.Motion
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import net.minecraft.class_1297
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_4587
import net.minecraft.class_7833
import org.joml.Quaternionf

/** Client-side body-motion runtime. */
object BodyFx {

    /**
     * Held motions ignore their duration and expire only this many ticks after their start, unless
     * handle or tick cancels them earlier.
     */
    private const val HELD_TIMEOUT = 600f

    /**
     * A motion of one of these kinds counts as held only when its c parameter is positive; see
     * Active.held.
     */
    private val HOLDABLE = setOf(Motion.SOAR, Motion.SINK, Motion.VANISH, Motion.LEVITATE)
    /**
     * Reaction kinds are added without cancelling held motions, so a hop or shake can play over a
     * sustained soar or levitate.
     */
    private val REACTIONS = setOf(Motion.SHAKE, Motion.KNOCKBACK, Motion.HOP)

    /**
     * Accumulator filled by sample: every active motion adds into the same fields, so overlapping
     * motions stack their offsets and angles.
     */
    class Sample {
        var dx = 0.0
        var dy = 0.0
        var dz = 0.0
        // Angles are in degrees; lean and flip rotate about the side axis, and yaw rotates about
        // the vertical axis.
        var yaw = 0f
        var lean = 0f
        var flip = 0f
        /** Horizontal unit vector perpendicular to the motion direction, for tilt/shake. */
        var sideX = 1.0
        var sideZ = 0.0
        /** Half entity height — pivot distance for flips. */
        var pivot = 0.5
        var visible = true
        /** Clone renderer data: number of clones + their offsets from the real body. */
        var clones = 0
        // Eight entries match the upper bound that cloneCount enforces, so indices 0 until clones
        // always fit.
        val cloneX = DoubleArray(8)
        val cloneY = DoubleArray(8)
        val cloneZ = DoubleArray(8)
        val cloneVisible = BooleanArray(8)

        // True when the horizontal offset exceeds 0.6 blocks (0.36 is 0.6 squared) or the vertical
        // offset exceeds 0.6; sample hides the shadow in that case.
        val moved: Boolean get() = dx * dx + dz * dz > 0.36 || abs(dy) > 0.6
    }

    /**
     * Maps an entity id to its running motions; tick removes an entry once its list empties or the
     * entity is gone.
     */
    private val active = HashMap<Int, MutableList<Active>>()
    /**
     * Ids of entities whose shadow is hidden; every sample call rewrites the entry for its entity.
     */
    private val shadowHidden = HashSet<Int>()

    /**
     * Motion start times and progress are measured against this counter, which does not advance
     * while tick returns early.
     */
    private var ticks = 0f

    /**
     * Exposed as a plain field for Java callers; nothing in this object reads or writes it.
     */
    @JvmField
    var renderingClone = false

    fun handle(p: BodyPayload) {
        if (!RenreRen.config.bodyMotion) return
        // The list is created before filtering, so the new motion always has a list to join.
        val list = active.getOrPut(p.entityId) { mutableListOf() }
        // Any non-reaction motion cancels held ones; clones and vanish replace their own kind.
        if (p.motion !in REACTIONS) list.removeIf { it.held }
        // An entity runs at most one clone set and one vanish at a time; the new one replaces the
        // old.
        if (p.motion == Motion.CLONES || p.motion == Motion.VANISH) list.removeIf { it.kind == p.motion }

        val mc = class_310.method_1551()
        // Battle state is captured at start, and tick later compares it to end held motions once
        // the battle is over. A missing entity, or one of another type, records false.
        val pe = mc.field_1687?.method_8469(p.entityId) as? PokemonEntity
        // Duration is clamped to at least one tick so that progress never divides by zero.
        list += Active(
            p.motion, ticks, p.durationTicks.coerceAtLeast(1).toFloat(), p.aimId,
            p.a, p.b, p.c, p.d, pe?.isBattling() ?: false,
        )
    }

    fun tick() {
        val mc = class_310.method_1551()
        // Returns early while the game is paused, so motions freeze instead of running out.
        if (mc.method_1493()) return
        ticks += 1f
        val level = mc.field_1687
        val it = active.iterator()
        while (it.hasNext()) {
            val (id, list) = it.next()
            val entity = level?.method_8469(id)
            val inBattle = entity is PokemonEntity && entity.isBattling()
            // A held motion is also dropped when its entity is absent, or when it began during a
            // battle the entity is no longer in.
            list.removeIf { m ->
                m.expired(ticks) || (m.held && (entity == null || (m.inBattle && !inBattle)))
            }
            // Removing through the iterator keeps the map walk valid, and the shadow flag goes
            // with the entry so it cannot outlive the motions.
            if (list.isEmpty() || entity == null || entity.method_31481()) {
                it.remove()
                shadowHidden.remove(id)
            }
        }
    }

    /**
     * Drops every motion and shadow flag at once; the tick counter keeps running.
     */
    fun clear() {
        active.clear()
        shadowHidden.clear()
    }

    /**
     * Reflects the decision made by the most recent sample call for this entity.
     */
    @JvmStatic
    fun hideShadow(entity: class_1297): Boolean = entity.method_5628() in shadowHidden

    /** Everything the body is doing this instant, or null if it has no active motions. */
    @JvmStatic
    fun sample(entity: class_1297, partial: Float): Sample? {
        val list = active[entity.method_5628()]
        if (list.isNullOrEmpty()) return null
        // The fractional part lets motions interpolate between client ticks.
        val now = ticks + partial
        val s = Sample()
        s.pivot = entity.method_17682() * 0.5

        val pos: class_243 = entity.method_30950(partial)
        for (m in list) {
            val t = m.progress(now)
            // Resolve aim: subject + aimed-at entity.
            val target = if (m.aimId >= 0) entity.method_37908().method_8469(m.aimId) else null
            val delta: class_243
            val dist: Double
            val up: Double
            if (target != null) {
                val tp = target.method_30950(partial)
                delta = tp.method_1020(pos)
                // Only the horizontal distance is measured here; the height difference goes into
                // up and is scaled together with reach.
                dist = sqrt(delta.field_1352 * delta.field_1352 + delta.field_1350 * delta.field_1350)
                up = delta.field_1351
            } else {
                delta = facing(entity)
                dist = 0.0
                up = 0.0
            }
            // Falls back to facing when the target is almost directly above or below, which avoids
            // dividing by a tiny distance.
            val dir = if (dist > 1e-3) class_243(delta.field_1352 / dist, 0.0, delta.field_1350 / dist) else facing(entity)
            // Side is dir turned a quarter turn in the horizontal plane, so dir (0,0,1) gives side
            // (1,0). Each motion overwrites it, so the last motion in the list sets the axis that
            // transform uses.
            s.sideX = dir.field_1350
            s.sideZ = -dir.field_1352

            // Contact distance: stop at the target's edge, not its center, plus a small gap.
            val reach = if (target != null)
                // Example: dist 5, widths 1 and 2, and a 0.5 give 5 - 1.5 - 0.5 = 3 blocks. The
                // max keeps overlapping bodies from being pushed backward.
                max(0.0, dist - (entity.method_17681() + target.method_17681()) * 0.5 - m.a) else 0.0
            // Vertical travel is scaled by the same fraction as horizontal travel, so up 2 with
            // reach 3 out of dist 5 gives 1.2.
            val reachUp = if (dist > 1e-3) up * (reach / dist) else 0.0

            when (m.kind) {
                Motion.DASH, Motion.BLINK -> {
                    // The strike ends at 35% of the run by default. Hold is capped so that strike
                    // plus hold stays at or below 0.9, which leaves time to return.
                    val strike = (if (m.b > 0) m.b else 0.35f).coerceIn(0.1f, 0.8f)
                    val hold = (if (m.d > 0) m.d else 0.1f).coerceIn(0.02f, 0.9f - strike)
                    val (along, phase, u) = dashCurve(t, strike, hold)
                    // along < 0 → wind-up pulls away; > 0 → lunge toward the target.
                    val travel = if (along >= 0) along * reach else along * 0.3
                    s.dx += dir.field_1352 * travel
                    s.dz += dir.field_1350 * travel
                    s.dy += reachUp * max(0.0, along)
                    when (phase) {
                        // Phase 1 arcs up by c during the strike, and phase 3 adds a return hop of
                        // at least 0.25.
                        1 -> s.dy += m.c * sin(PI * u)
                        3 -> s.dy += (0.25 + m.c * 0.5) * sin(PI * u)
                    }
                    s.lean += when (phase) {
                        0 -> -8f * u
                        1 -> 14f * smooth(u)
                        2 -> 14f * (1f - u)
                        else -> 0f
                    }
                    // Blink hides the body for most of the strike and most of the return, so it
                    // appears to teleport there and back.
                    if (m.kind == Motion.BLINK) {
                        if (phase == 1 && u > 0.08f) s.visible = false
                        if (phase == 3 && (0.06f..0.9f).contains(u)) s.visible = false
                    }
                }
                Motion.DIVE -> {
                    // By default the fall takes 40% of the run, the impact takes the next 12%, and
                    // the remainder is the return.
                    val dive = (if (m.b > 0) m.b else 0.4f).coerceIn(0.15f, 0.8f)
                    // `c` is the gap from the target's edge where the dive lands.
                    val landing = if (target != null)
                        max(0.0, dist - (entity.method_17681() + target.method_17681()) * 0.5 - m.c) else 0.0
                    val landingUp = if (dist > 1e-3) up * (landing / dist) else 0.0
                    // Start height above the landing point, 6 blocks when a is zero.
                    val h = if (m.a != 0f) m.a.toDouble() else 6.0
                    when {
                        t < dive -> {
                            val u = t / dive
                            val fall = easeIn(u.toDouble())
                            s.dx += dir.field_1352 * landing
                            s.dz += dir.field_1350 * landing
                            // easeIn makes the fall accelerate: at u 0.5 the body is still at 75%
                            // of h.
                            s.dy += landingUp + h * (1.0 - fall)
                            s.lean += 25f
                            if (u < 0.55f) s.visible = false // "rise" hidden → falls in
                        }
                        t < dive + 0.12f -> {
                            // Hard landing on the target.
                            s.dx += dir.field_1352 * landing
                            s.dz += dir.field_1350 * landing
                            s.dy += landingUp
                        }
                        else -> {
                            // The return spans whatever time is left after the dive and the
                            // impact, for example 0.48 of the run with the defaults.
                            val u = ((t - dive - 0.12f) / (1f - dive - 0.12f)).coerceIn(0f, 1f)
                            val back = 1.0 - smooth(u)
                            s.dx += dir.field_1352 * landing * back
                            s.dz += dir.field_1350 * landing * back
                            s.dy += landingUp * back + 0.8 * sin(PI * u)
                        }
                    }
                }
                Motion.SPIN -> {
                    val turns = if (m.a != 0f) m.a else 1f
                    // Smoothstep makes the spin start and end slowly; with a at 1 it turns a full
                    // 360 degrees.
                    s.yaw += 360f * turns * smooth(t)
                    s.dy += m.b * sin(PI * t) // gentle rise
                }
                Motion.FLIP -> {
                    val turns = if (m.a != 0f) m.a else 1f
                    s.flip += 360f * turns * smooth(t)
                    s.dy += (if (m.b != 0f) m.b else 0.6f) * sin(PI * t)
                }
                Motion.HOP -> {
                    val hops = if (m.b > 0) m.b else 2f
                    val h = if (m.a != 0f) m.a else 0.5f
                    // abs(sin) draws hops arches over the run, and the last factor shrinks their
                    // height to 70% by the end.
                    s.dy += h * abs(sin(PI * hops * t)) * (1.0 - 0.3 * t)
                }
                Motion.LEVITATE -> {
                    val lift = if (m.a != 0f) m.a else 1f
                    // Held levitation rises and then stays up because progress clamps at 1.
                    // Otherwise it rises over the first quarter and lowers after 75%.
                    val amp = if (m.held) smooth(t).toDouble() else envelope(t, 0.25f, 0.75f)
                    // The bob has amplitude 0.08 and a period of about 25 ticks (2π / 0.25). It is
                    // scaled by amp so it fades with the lift.
                    s.dy += lift * amp + 0.08 * sin(now * 0.25) * amp
                }
                Motion.SINK -> {
                    // The default depth is the body height plus 0.4, so the body sinks fully below
                    // its starting position.
                    val depth = if (m.a != 0f) m.a.toDouble() else entity.method_17682() + 0.4
                    val amp = if (m.held) smooth(t).toDouble() else envelope(t, 0.3f, 0.7f)
                    s.dy -= depth * amp
                    if (amp > 0.95) s.visible = false
                }
                Motion.KNOCKBACK -> {
                    // The envelope rises quickly to 1 by t 0.12, holds until 0.3, then eases back
                    // to 0 at t 1.
                    val env = if (t < 0.12f) 1.0 - (1.0 - t / 0.12).let { it * it } // sharp hit
                        else if (t < 0.3f) 1.0 else 1.0 - smooth((t - 0.3f) / 0.7f)
                    val mag = (if (m.a != 0f) m.a else 0.6f) * env
                    // Away from the attacker: opposite the hit direction.
                    s.dx -= dir.field_1352 * mag
                    s.dz -= dir.field_1350 * mag
                    s.dy += 0.15 * sin(PI * min(t / 0.3f, 1f))
                    s.lean -= (18.0 * env).toFloat()
                }
                Motion.SHAKE -> {
                    val freq = if (m.b > 0) m.b else 9f
                    // Frequency counts cycles per 20 ticks from the motion's start, and the
                    // amplitude decays linearly to 0 over the run. The defaults are 0.08 blocks at
                    // 9 cycles.
                    val mag = (if (m.a != 0f) m.a else 0.08f) *
                        sin(2.0 * PI * freq * (now - m.start) / 20.0) * (1.0 - t)
                    // Along the side axis only.
                    s.dx += s.sideX * mag
                    s.dz += s.sideZ * mag
                }
                Motion.CLONES -> {
                    clones(m, t, now, s)
                }
                Motion.VANISH -> {
                    // The body shows only on even ticks during the first 12% of the run and,
                    // unless held, the last 12%; it is hidden otherwise. The AND keeps any earlier
                    // hide in effect.
                    val blinks = t < 0.12f || (!m.held && t > 0.88f)
                    // Flickers on blink frames during the fades, hidden in between.
                    s.visible = s.visible && blinks && (now.toInt() and 1) == 0
                }
                Motion.SOAR -> {
                    // Default altitude is 7 blocks. Unheld, the body climbs over the first 30%,
                    // stays hidden at altitude until 70%, then descends with easeOut.
                    val altitude = if (m.a != 0f) m.a.toDouble() else 7.0
                    when {
                        m.held -> {
                            // Climb out and stay there, hidden near the top.
                            s.dy += altitude * easeIn(t.toDouble())
                            if (t > 0.85f) s.visible = false
                        }
                        t < 0.3f -> s.dy += altitude * easeIn(t / 0.3)
                        t < 0.7f -> {
                            s.dy += altitude
                            s.visible = false
                        }
                        else -> s.dy += altitude * (1.0 - easeOut(((t - 0.7f) / 0.3f).toDouble()))
                    }
                }
            }
        }

        // The shadow is hidden while the body is invisible or displaced, since it would otherwise
        // stay at the unmoved position.
        if (!s.visible || s.moved) shadowHidden += entity.method_5628() else shadowHidden -= entity.method_5628()
        return s
    }

    /** Movement vector added to the entity's render position, or zero. */
    @JvmStatic
    fun offset(entity: class_1297, partial: Float): class_243 {
        val list = active[entity.method_5628()]
        if (list.isNullOrEmpty()) return class_243.field_1353
        // Sampling also refreshes this entity's shadow flag as a side effect.
        val s = sample(entity, partial) ?: return class_243.field_1353
        return class_243(s.dx, s.dy, s.dz)
    }

    /** Applies the sample's offset and whole-body postures (lean/flip/yaw) to the pose. */
    @JvmStatic
    fun transform(s: Sample, pose: class_4587) {
        // The order matters: translate, lean, flip about the half-height pivot, then yaw.
        pose.method_22904(s.dx, s.dy, s.dz)
        val sx = s.sideX.toFloat()
        val sz = s.sideZ.toFloat()
        if (s.lean != 0f) {
            pose.method_22907(Quaternionf().rotateAxis(Math.toRadians(s.lean.toDouble()).toFloat(), sx, 0f, sz))
        }
        if (s.flip != 0f) {
            // Moving up by pivot before the rotation and back down after it makes the flip turn
            // about the body's middle rather than its feet.
            pose.method_22904(0.0, s.pivot, 0.0)
            pose.method_22907(Quaternionf().rotateAxis(Math.toRadians(s.flip.toDouble()).toFloat(), sx, 0f, sz))
            pose.method_22904(0.0, -s.pivot, 0.0)
        }
        if (s.yaw != 0f) pose.method_22907(class_7833.field_40716.rotationDegrees(s.yaw))
    }

    /**
     * Lays out n + 1 bodies in a row along the side axis. They pop out from the center into the
     * first shuffle, step through the shuffles, then collapse back. Index 0 moves the real body,
     * and the other indices fill the clone arrays.
     */
    private fun clones(m: Active, t: Float, now: Float, s: Sample) {
        val n = cloneCount(m.a)
        val slots = n + 1
        val slot = if (m.b > 0) m.b.toDouble() else 1.3 // blocks between slots
        // Every body starts and settles in the center slot, then moves through the shuffle steps.
        val central = (slots - 1) / 2
        // Every body maps to the center slot, which is both the start and the end of the layout.
        val pattern = IntArray(slots) { central }
        val shuffles = m.shuffles
        // The shuffle steps share the window from 0.15 to 0.85, for example 0.7 / 6 ≈ 0.117 of the
        // run each.
        val seg = 0.7f / shuffles.size

        // Centers the row: with 5 slots and spacing 1.3, slot 0 sits at -2.6 and slot 4 at +2.6.
        fun slotX(sl: Int) = (sl - (slots - 1) / 2.0) * slot

        // Offset X per body along the side axis; Y handled separately.
        val xs = DoubleArray(slots)
        val ys = DoubleArray(slots)
        when {
            t < 0.15f -> { // pop out
                val u = t / 0.15f
                for (i in 0 until slots) {
                    xs[i] = slotX(pattern[i]) + (slotX(shuffles[0][i]) - slotX(pattern[i])) * smooth(u)
                    ys[i] = 0.45 * sin(PI * u)
                }
            }
            t < 0.85f -> { // mix the deck, one arc'd swap at a time
                // k is clamped so that the final step stays on the last shuffle instead of
                // indexing past the list.
                val k = min(((t - 0.15f) / seg).toInt(), shuffles.size - 1)
                val u = ((t - 0.15f - k * seg) / seg).coerceIn(0f, 1f)
                val from = shuffles[k]
                val to = shuffles[min(k + 1, shuffles.size - 1)]
                for (i in 0 until slots) {
                    xs[i] = slotX(from[i]) + (slotX(to[i]) - slotX(from[i])) * smooth(u)
                    // Only bodies that change slot arc upward; bodies that stay put keep y at 0.
                    ys[i] = if (from[i] != to[i]) 0.35 * sin(PI * u) else 0.0
                }
            }
            else -> { // collapse back into the real body
                val u = (t - 0.85f) / 0.15f
                val last = shuffles.last()
                for (i in 0 until slots) {
                    xs[i] = slotX(last[i]) + (slotX(pattern[i]) - slotX(last[i])) * smooth(u)
                    ys[i] = 0.3 * sin(PI * u)
                }
            }
        }
        // Body 0 is the real one; the others are the clones.
        s.dx += s.sideX * xs[0]
        s.dz += s.sideZ * xs[0]
        s.dy += ys[0]
        s.clones = n
        // Deterministic per-tick flicker.
        val flickerOff = now.toInt()
        for (i in 1 until slots) {
            val li = i - 1
            s.cloneX[li] = s.sideX * xs[i]
            s.cloneY[li] = ys[i]
            s.cloneZ[li] = s.sideZ * xs[i]
            // Each clone drops out one tick in four, staggered by its index, and every clone is
            // hidden after 97% of the run.
            s.cloneVisible[li] = t < 0.97f && ((flickerOff + i) % 4) != 0
        }
    }

    /**
     * Defaults to 4 clones when a is not positive, and is clamped to 1..8 to fit the Sample
     * arrays.
     */
    private fun cloneCount(a: Float): Int = (if (a > 0) a.toInt() else 4).coerceIn(1, 8)

    /** One running motion on an entity. */
    private class Active(
        val kind: Motion,
        val start: Float,
        val duration: Float,
        val aimId: Int,
        val a: Float,
        val b: Float,
        val c: Float,
        val d: Float,
        val inBattle: Boolean,
    ) {
        // A held motion keeps its end pose at progress 1 until it is cancelled or HELD_TIMEOUT
        // passes.
        val held = kind in HOLDABLE && c > 0f
        /** Clone shuffle permutations, seeded from the start tick and aim id. */
        val shuffles: List<IntArray> = if (kind == Motion.CLONES) {
            val slots = cloneCount(a) + 1
            // Seeding from the start tick and aim id fixes the six permutations for this motion,
            // each a shuffle of the slot indices.
            val rng = Random(start.toInt() * 31 + aimId)
            List(6) { IntArray(slots) { it }.also { p -> p.shuffle(rng) } }
        } else emptyList()

        // Fraction of the run elapsed, clamped to 0..1 so that late and held samples stay at the
        // end pose.
        fun progress(now: Float) = ((now - start) / duration).coerceIn(0f, 1f)

        fun expired(now: Float): Boolean =
            if (held) now - start > HELD_TIMEOUT else now - start > duration
    }

    /** wind-up → strike → hold → return; returns (along, phase, phaseProgress). */
    private fun dashCurve(t: Float, strike: Float, hold: Float): Triple<Double, Int, Float> {
        // The wind-up is at most 0.12 of the run. With strike 0.35 it is min(0.12, 0.1225) = 0.12,
        // so with hold 0.1 the phases span 0–0.12, 0.12–0.35, 0.35–0.45 and 0.45–1.
        val windup = min(0.12f, strike * 0.35f)
        return when {
            t < windup -> {
                val u = t / windup
                Triple(-sin(PI / 2 * u), 0, u)
            }
            t < strike -> {
                val u = (t - windup) / (strike - windup)
                // along goes from -1 to 1 over the strike, accelerating into the target.
                Triple(-1.0 + 2.0 * easeIn(u.toDouble()), 1, u)
            }
            t < strike + hold -> Triple(1.0, 2, (t - strike) / hold)
            else -> {
                // The clamp keeps u within 0..1 if the time after strike plus hold is small.
                val u = ((t - strike - hold) / (1f - strike - hold)).coerceIn(0f, 1f)
                Triple(1.0 - smooth(u), 3, u)
            }
        }
    }

    private fun facing(e: class_1297): class_243 {
        val r = Math.toRadians(e.method_36454().toDouble())
        // Yaw 0 gives +Z and yaw 90 gives -X.
        return class_243(-sin(r), 0.0, cos(r))
    }

    private fun smooth(u: Float): Float {
        val x = u.coerceIn(0f, 1f)
        // Smoothstep has zero slope at both ends; for example, 0.5 maps to 0.5 and 0.25 to about
        // 0.156.
        return x * x * (3f - 2f * x)
    }

    private fun easeIn(u: Double) = u * u
    private fun easeOut(u: Double) = 1.0 - (1.0 - u) * (1.0 - u)

    /** 0→1 ramp over [0,inEnd], then 1→0 over [outStart,1]. */
    private fun envelope(t: Float, inEnd: Float, outStart: Float): Double = when {
        // For example, inEnd 0.25 and t 0.125 give smooth(0.5) = 0.5.
        t < inEnd -> smooth(t / inEnd).toDouble()
        t < outStart -> 1.0
        else -> 1.0 - smooth((t - outStart) / (1f - outStart))
    }
}

/*
 * Tests the rules each job rests on by calling the mod's objects directly instead of through
 * commands: config loading, payload codecs, type resolution, aiming, and the client-side shake,
 * flash, body motion and scale pulses. Client handlers are fed payloads by hand and advanced with
 * their own tick calls. Battle helpers run on a battle from Battles, whose queued work only
 * happens on runDispatches. Any global state a test changes (the config directory, config
 * strengths and flags) is restored in finally or through Host.off.
 */
package com.renreren

import com.bedrockk.molang.runtime.MoLangRuntime
import com.cobblemon.mod.common.api.battles.interpreter.BattleContext
import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage
import com.cobblemon.mod.common.api.battles.interpreter.Effect
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext
import com.cobblemon.mod.common.api.moves.animations.ActionEffectTimeline
import com.cobblemon.mod.common.api.moves.animations.TargetsProvider
import com.cobblemon.mod.common.api.moves.animations.UsersProvider
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.TeraType
import com.cobblemon.mod.common.util.asExpressionLike
import com.cobblemon.mod.common.util.cobblemonResource
import com.renreren.battle.BattleFx
import com.renreren.battle.FieldFx
import com.renreren.battle.TypeResolver
import com.renreren.client.BodyFx
import com.renreren.client.CameraShake
import com.renreren.client.ScreenFlash
import com.renreren.keyframe.EffekKeyframe
import com.renreren.net.BodyPayload
import com.renreren.net.FlashPayload
import com.renreren.net.Motion
import com.renreren.net.Placement
import com.renreren.net.ShakePayload
import com.renreren.net.SpawnEffekPayload
import com.renreren.scale.FxScale
import java.nio.file.Files
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_332
import net.minecraft.class_7923
import net.minecraft.class_9129
import net.minecraft.class_9139
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The rules the jobs rest on. */
class RulesTest {
    @BeforeEach
    fun fresh() = Host.clear()

    @Test
    fun `config - a missing file is written with the defaults, an existing one is read, a malformed one gives the defaults`() {
        // The config directory is swapped for an empty temporary one and restored in finally,
        // because Host and later tests rely on the original.
        val loader = FabricLoader.getInstance()
        val saved = loader.configDir
        loader.configDir = Files.createTempDirectory("config")
        try {
            val file = loader.configDir.resolve("renreren.json")
            assertTrue(RenreRenConfig.load().cameraShake)
            assertTrue("\"screenFlashStrength\": 1.0" in Files.readString(file))
            // A partial file keeps its listed keys, and the missing ones take their defaults, as
            // screenFlash shows.
            Files.writeString(file, """{"cameraShake": false, "effectScale": 2.5}""")
            val read = RenreRenConfig.load()
            assertFalse(read.cameraShake)
            assertEquals(2.5f, read.effectScale)
            assertTrue(read.screenFlash)
            Files.writeString(file, "{not json")
            assertTrue(RenreRenConfig.load().cameraShake)
        } finally {
            loader.configDir = saved
        }
    }

    /**
     * Decoding reads from a new buffer built from the written bytes, so the codec must rebuild the
     * value from bytes alone.
     */
    private fun <T> roundTrip(codec: class_9139<class_9129, T>, value: T): T {
        val buf = class_9129()
        codec.encode(buf, value)
        return codec.decode(class_9129(buf.toByteArray()))
    }

    @Test
    fun `payloads round-trip through their codecs, and a bad placement is refused`() {
        // Edge values such as target id -1 and negative floats check that signs survive the round
        // trip.
        val body = BodyPayload(7, Motion.CLONES, 300, -1, 3f, 1.3f, 0f, -2f)
        assertEquals(body, roundTrip(BodyPayload.CODEC, body))
        val shake = ShakePayload(0.7f, 0.4f, 1.5, -60.25, 1e6, 32f)
        assertEquals(shake, roundTrip(ShakePayload.CODEC, shake))
        val flash = FlashPayload(0xFF6A00, 0.3f, 0.35f)
        assertEquals(flash, roundTrip(FlashPayload.CODEC, flash))
        val spawn = SpawnEffekPayload(RenreRen.id("flame"), 3, listOf("mouth", "head"), -1, listOf("target"), Placement.FIELD,
            true, 1.5f, false, floatArrayOf(0f, 1f), 0.5f, floatArrayOf(1f, 2f), 400)
        val back = roundTrip(SpawnEffekPayload.CODEC, spawn)
        // A data class compares array fields by reference, so the arrays are copied over from the
        // decoded value and checked apart.
        assertEquals(spawn.copy(offset = back.offset, params = back.params), back)
        // A two-element offset comes back with three elements, the missing one filled with 0.
        assertArrayEquals(floatArrayOf(0f, 1f, 0f), back.offset)
        assertArrayEquals(floatArrayOf(1f, 2f), back.params)
        // These bytes follow the payload's fields in constructor order, then write a placement
        // ordinal equal to entries.size, one past the last valid value.
        val bad = class_9129().apply {
            method_10812(RenreRen.id("flame")); method_10804(3); method_34062(emptyList<String>()) { _, _ -> }
            method_10804(0); method_34062(emptyList<String>()) { _, _ -> }; method_52997(Placement.entries.size)
        }
        assertThrows(IllegalArgumentException::class.java) { SpawnEffekPayload.CODEC.decode(class_9129(bad.toByteArray())) }
    }

    @Test
    fun `TypeResolver reads plates, drives, memories, aspects, hidden power, tera, weather and terrain`() {
        val mon = Host.spawn("charmander", 0.5, 3.5)
        val p = mon.pokemon
        fun resolve(source: String, battle: com.cobblemon.mod.common.api.battles.model.PokemonBattle? = null) = TypeResolver.resolve(source, mon, battle)
        // Each call registers a fresh item under a Cobblemon id and gives it to the Pokémon, so
        // the resolver sees only the item's id.
        fun hold(item: String) { p.held = class_1799(class_7923.field_41178.register(cobblemonResource(item), class_1792())) }
        // A source that is not a Pokémon, here the player, resolves to normal.
        assertEquals("normal", TypeResolver.resolve("user", Host.player, null))
        hold("splash_plate"); assertEquals("water", resolve("held"))
        hold("shock_drive"); assertEquals("electric", resolve("held"))
        hold("ghost_memory"); assertEquals("ghost", resolve("memory"))
        // Leftovers carries no type, so "held" falls back to Charmander's own type, fire.
        hold("leftovers"); assertEquals("fire", resolve("held"))
        p.aspects += "hangry"; assertEquals("dark", resolve("aspect"))
        // Hidden Power takes the lowest bit of each of the six IVs. All 31 gives 63 × 15 / 63 =
        // 15, which is dark; all 30 gives 0, which is fighting.
        Stats.entries.forEach { p.ivs[it] = 31 }; assertEquals("dark", resolve("hiddenpower"))
        Stats.entries.forEach { p.ivs[it] = 30 }; assertEquals("fighting", resolve("hiddenpower"))
        p.teraType = TeraType(cobblemonResource("stellar")); assertEquals("stellar", resolve("tera"))
        val battle = Battles.start(mon, Host.spawn("bulbasaur", 6.5, 3.5))
        // A battle with no weather context resolves to normal.
        assertEquals("normal", resolve("weather", battle))
        battle.contextManager.set(BattleContext.Type.WEATHER, BattleContext("raindance")); assertEquals("water", resolve("weather", battle))
        battle.contextManager.set(BattleContext.Type.TERRAIN, BattleContext("mistyterrain")); assertEquals("fairy", resolve("terrain", battle))
    }

    @Test
    fun `renreren_effek aims the user at each target, a target at the first user, or nowhere, and only players in range see it`() {
        val user = Host.spawn("charmander", 0.5, 3.5)
        val t1 = Host.spawn("bulbasaur", 6.5, 3.5)
        val t2 = Host.spawn("pikachu", 6.5, 0.5)
        // Builds a one-keyframe timeline around the flame effect, applies the given setup, runs
        // it, and returns the spawn payloads taken off the outbox.
        fun play(setup: EffekKeyframe.() -> Unit): List<SpawnEffekPayload> {
            val timeline = ActionEffectTimeline(listOf(EffekKeyframe().apply { effek = "flame" }.apply(setup)))
            timeline.run(ActionEffectContext(timeline, providers = listOf(UsersProvider(user), TargetsProvider(t1, t2)), runtime = MoLangRuntime(), level = Host.world))
            return Host.sent().filterIsInstance<SpawnEffekPayload>()
        }
        val id = { e: net.minecraft.class_1297 -> e.method_5628() }
        // By default each user aims at each target, giving one payload per pair.
        assertEquals(listOf(id(user) to id(t1), id(user) to id(t2)), play {}.map { it.sourceId to it.aimId })
        // With a condition that picks the non-users, each target becomes a source aimed at the
        // first user.
        assertEquals(listOf(id(t1) to id(user), id(t2) to id(user)), play { entityCondition = "!q.entity.is_user".asExpressionLike() }.map { it.sourceId to it.aimId })
        // With aim off, the user gets a single payload with aim id -1 instead of one per target.
        assertEquals(listOf(id(user) to -1), play { aim = false }.map { it.sourceId to it.aimId })
        assertEquals(listOf(RenreRen.id("ability_fire")), play { effek = "ability_{type}"; typeFrom = "user" }.map { it.effek }.distinct())
        // No player stands within 2 blocks of the source, so nothing is sent.
        assertTrue(play { visibilityRange = 2.0 }.isEmpty())
    }

    @Test
    fun `FxScale - the newest pulse owns the scale until its own reset`() {
        val mon = Host.spawn("charmander", 0.5, 3.5)
        // The first pulse would reset within the seven ticks that follow. The second pulse,
        // started a tick later, must still hold 1.5 at that point, and only its own reset returns
        // the scale to 1.
        FxScale.pulse(mon, 0.5f, 0.5f, 2, 2, 2)
        Host.tick(1)
        FxScale.pulse(mon, 1.5f, 1.5f, 2, 10, 2)
        Host.tick(6)
        assertEquals(1.5f, FxScale.HEIGHT.getScaleData(mon).targetScale)
        Host.tick(8)
        assertEquals(1f, FxScale.HEIGHT.getScaleData(mon).targetScale)
    }

    /**
     * intimidate is read by reflection because it is private; getFloat(null) works because a
     * Kotlin object keeps its properties in static fields.
     */
    private val shakeIntensity get() = CameraShake::class.java.getDeclaredField("intensity").run { isAccessible = true; getFloat(null) }

    @Test
    fun `CameraShake - weaker with distance and beyond its radius none, times the strength, and a weaker shake never masks a stronger one`() {
        val at = Host.player.method_19538()
        // Each shake comes from dx blocks along x from the player, with a radius of 32.
        fun shake(intensity: Float, dx: Double) = CameraShake.handle(ShakePayload(intensity, 1f, at.field_1352 + dx, at.field_1351, at.field_1350, 32f))
        // At 16 of 32 blocks the intensity is halved: 1 × (1 − 16 / 32) = 0.5.
        shake(1f, 16.0); assertEquals(0.5f, shakeIntensity, 1e-5f)
        // A weaker shake of 0.3 does not replace the running 0.5, and neither does the one beyond
        // the radius at 40.
        shake(0.3f, 0.0); assertEquals(0.5f, shakeIntensity, 1e-5f)
        shake(1f, 40.0); assertEquals(0.5f, shakeIntensity, 1e-5f)
        shake(0.8f, 0.0); assertEquals(0.8f, shakeIntensity, 1e-5f)
        RenreRen.config.cameraShakeStrength = 2f
        // A strength of 2 doubles 0.8 to 1.6; finally puts the strength back to 1 for the other
        // tests.
        try { shake(0.8f, 0.0); assertEquals(1.6f, shakeIntensity, 1e-5f) } finally { RenreRen.config.cameraShakeStrength = 1f }
        repeat(20) { CameraShake.tick() }
        assertArrayEquals(floatArrayOf(0f, 0f), CameraShake.offset(0f))
    }

    @Test
    fun `ScreenFlash - capped below a full cover, fading on a curve to nothing`() {
        val fills = mutableListOf<String>()
        // The draw context records each fill as text, so the test can read its colour.
        val g = class_332 { fills += it }
        ScreenFlash.handle(FlashPayload(0xFF0000, 2f, 0.5f))
        ScreenFlash.render(g) { 0f }
        // A strength of 2 asks for more than full cover, yet the alpha stays below FF.
        assertTrue(fills.last().endsWith("#E5FF0000"), fills.last())
        repeat(5) { ScreenFlash.tick() }
        ScreenFlash.render(g) { 0f }
        // Halfway through, a linear fade would leave 0x72. 0x39 is 229 × 0.5² ≈ 57, so the fade
        // follows a square curve.
        assertTrue(fills.last().endsWith("#39FF0000"), fills.last())
        repeat(5) { ScreenFlash.tick() }
        fills.clear()
        ScreenFlash.render(g) { 0f }
        assertTrue(fills.isEmpty())
    }

    @Test
    fun `BodyFx - a dash stops at the target's edge, motions expire, held ones stay until another motion, reactions leave them`() {
        val user = Host.spawn("charmander", 0.5, 3.5)
        val target = Host.spawn("bulbasaur", 5.5, 3.5)
        val id = user.method_5628()
        BodyFx.handle(BodyPayload(id, Motion.DASH, 20, target.method_5628(), 0f, 0f, 0f, 0f))
        repeat(8) { BodyFx.tick() }
        // The target is 5 blocks away along x; the dash stops 5 − (0.6 + 0.7) / 2 = 4.35 blocks
        // out.
        assertEquals(5.0 - (0.6 + 0.7) / 2, BodyFx.sample(user, 0f)!!.dx, 1e-5)
        // After 8 + 13 = 21 ticks, past the 20-tick duration, the dash has expired.
        repeat(13) { BodyFx.tick() }
        assertNull(BodyFx.sample(user, 0f))
        BodyFx.handle(BodyPayload(id, Motion.SOAR, 20, -1, 0f, 0f, 1f, 0f))
        repeat(40) { BodyFx.tick() }
        // Soar is a held motion, so 40 ticks after its 20-tick duration it still sits at dy 7.
        assertEquals(7.0, BodyFx.sample(user, 0f)!!.dy, 1e-5)
        // A shake is a reaction and leaves the held soar in place.
        BodyFx.handle(BodyPayload(id, Motion.SHAKE, 10, -1, 0f, 0f, 0f, 0f))
        assertEquals(7.0, BodyFx.sample(user, 0f)!!.dy, 1e-5)
        // A spin is another motion, so it replaces the soar.
        BodyFx.handle(BodyPayload(id, Motion.SPIN, 10, -1, 0f, 0f, 0f, 0f))
        assertEquals(0.0, BodyFx.sample(user, 0f)!!.dy, 1e-5)
    }

    @Test
    fun `BattleFx - waits for the send-out, gives up when the battle ends, falls back to ability_generic, off with abilityEffects`() {
        val a = Host.spawn("gyarados", 0.5, 3.5)
        val b = Host.spawn("charmander", 6.5, 3.5)
        val battle = Battles.start(a, b)
        val (bpA, bpB) = battle.activePokemon.map { it.battlePokemon!! }
        // While Gyarados has beamMode 1, the queued ability effect waits instead of playing.
        a.beamMode = 1
        BattleFx.onAbility(battle, Effect("intimidate"), bpA)
        battle.runDispatches()
        assertFalse("[effek]" in Host.tick(2))
        a.beamMode = 0
        // The same queued dispatch plays once beamMode is back to 0; no new onAbility call is
        // needed.
        battle.runDispatches()
        assertTrue("[effek] renreren:roar starts" in Host.tick(2))
        Host.off({ RenreRen.config.abilityEffects = it }) {
            BattleFx.onAbility(battle, Effect("intimidate"), bpA)
            battle.runDispatches()
            assertFalse("[effek]" in Host.tick(2))
        }
        b.beamMode = 1
        // Once the battle has ended, the wait on Charmander's beamMode 1 gives up and the effect
        // plays within 12 ticks. Blaze falls back to the generic timeline, which resolves to fire.
        battle.ended = true
        BattleFx.onAbility(battle, Effect("blaze"), bpB)
        battle.runDispatches()
        assertTrue("[effek] renreren:ability_fire starts" in Host.tick(12))
    }

    @Test
    fun `FieldFx - weather plays on its upkeep only, and only a weather with a timeline`() {
        val battle = Battles.start(Host.spawn("pelipper", 0.5, 3.5), Host.spawn("charmander", 6.5, 3.5))
        fun weather(line: String): String {
            FieldFx.onWeather(battle, BattleMessage(line))
            battle.runDispatches()
            return Host.tick(2)
        }
        // Drizzle starting the rain carries no upkeep tag, so nothing plays.
        assertFalse("[effek]" in weather("|-weather|RainDance|[from] ability: Drizzle"))
        assertTrue("[effek] renreren:rain starts" in weather("|-weather|RainDance|[upkeep]"))
        // Sandstorm has an upkeep line but no timeline, so nothing plays.
        assertFalse("[effek]" in weather("|-weather|Sandstorm|[upkeep]"))
    }
}

/*
 * Each test drives one job of the mod through Host. It spawns Pokémon, plays a timeline or runs a
 * command, then advances ticks. It then checks either the lines the game printed during those
 * ticks or state read straight from the mod's client objects, such as CameraShake and BodyFx.
 * Host.clear runs before every test, removing entities, ticking effects out and emptying the
 * payload outbox, so nothing carries over between tests. Feature flags are tested through
 * Host.off, which restores each flag to true afterwards, so every test assumes all flags start on.
 */
package com.renreren

import com.cobblemon.mod.common.api.battles.interpreter.BattleContext
import com.cobblemon.mod.common.api.moves.animations.ActionEffects
import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe
import com.cobblemon.mod.common.util.cobblemonResource
import com.renreren.battle.FieldFx
import com.renreren.client.BodyFx
import com.renreren.client.CameraShake
import com.renreren.Host.off
import java.nio.file.Files
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import virtuoel.pehkui.api.ScaleRegistries

/** One test a job of the mod, through its own code as the game joins it. */
class JobsTest {
    /**
     * The getter reads RenreRen.config on each use, so the flags a test turns off and on are the
     * live ones the mod checks.
     */
    private val config get() = RenreRen.config

    /**
     * Clearing also ticks 40 times, long enough for emitters, pulses and motions left by the
     * previous test to finish before this one prints anything.
     */
    @BeforeEach
    fun fresh() = Host.clear()

    @Test
    fun `loading the mod writes the config and registers keyframes, payloads, scales, the command and the overrides`() {
        // The file sits under the config directory Host gave FabricLoader, and it exists before
        // any test opens it because loading the mod writes it.
        assertTrue("\"overrideCobblemonEffects\": true" in Files.readString(Host.dir.resolve("config/renreren.json")))
        assertTrue(ActionEffectKeyframe.types.keys.containsAll(listOf("renreren_effek", "renreren_scale", "renreren_shake", "renreren_flash", "renreren_body")))
        // The mod registers exactly four server-to-client payloads (body, shake, flash and spawn),
        // so adding or removing one changes this count.
        assertEquals(4, PayloadTypeRegistry.playS2C().codecs.keys.count { it.id.method_12836() == RenreRen.ID })
        assertTrue(ScaleRegistries.SCALE_TYPES.containsKey(RenreRen.id("fx_height")))
        // This checks only that the command is registered: 9 is out of range and yields an error,
        // but never "Unknown command".
        assertFalse("Unknown command" in Host.command("/renreren squash 9 1"))
        // With the override on, Cobblemon's id maps to the very same timeline object as the mod's
        // id, which is why the check uses identity.
        assertTrue(ActionEffects.actionEffects[cobblemonResource("flamethrower")] === ActionEffects.actionEffects[RenreRen.id("flamethrower")])
        // Not every timeline is mirrored into Cobblemon's namespace; these two ids stay absent
        // after loading.
        assertNull(ActionEffects.actionEffects[cobblemonResource("ability_intimidate")])
        assertNull(ActionEffects.actionEffects[cobblemonResource("fx_weather_raindance")])
        // Reloading with the override off shows that the mirroring happens inside
        // ActionEffects.load.
        off({ config.overrideCobblemonEffects = it }) {
            ActionEffects.load()
            assertNull(ActionEffects.actionEffects[cobblemonResource("flamethrower")])
        }
        // This reload runs after Host.off has put the flag back on, so later tests see the
        // overrides again.
        ActionEffects.load()
    }

    @Test
    fun `renreren play plays on the nearest Pokemon aimed at the player, and an unknown effect plays nothing`() {
        // The Charmander 3 blocks away is nearer the player than the Bulbasaur at z 30, so the
        // command picks it.
        Host.spawn("charmander", 0.5, 3.5)
        Host.spawn("bulbasaur", 0.5, 30.0)
        val out = Host.command("/renreren play renreren:flame")
        assertTrue("Playing renreren:flame on Charmander" in out, out)
        // The x and z are Charmander's spawn point, and the yaw of 180 turns the effect back
        // toward the player.
        assertTrue("[effek] renreren:flame starts at (0.50, 64.40, 3.50) scale 0.64 facing yaw 180" in out, out)
        // An unknown id is still announced, but no emitter starts.
        val unknown = Host.command("/renreren play renreren:no_such_effect")
        assertTrue("Playing renreren:no_such_effect" in unknown)
        assertFalse("[effek]" in unknown)
    }

    @Test
    fun `renreren play with no Pokemon near plays on the player`() {
        // With every Pokémon removed by clear, the effect falls back to the player's own position.
        assertTrue("[effek] renreren:flame starts at (0.50, 64.90, 0.50)" in Host.command("/renreren play renreren:flame"))
    }

    @Test
    fun `renreren ground places the effect on the ground`() {
        Host.spawn("charmander", 0.5, 3.5)
        // Host.spawn puts every Pokémon at y 64, so 64.00 here means the effect sits at the feet
        // rather than raised as in play.
        assertTrue("[effek] renreren:shockwave starts at (0.50, 64.00, 3.50)" in Host.command("/renreren ground renreren:shockwave"))
    }

    @Test
    fun `renreren between plays as play`() {
        Host.spawn("charmander", 0.5, 3.5)
        val out = Host.command("/renreren between renreren:beam")
        assertTrue("Playing renreren:beam on Charmander" in out)
        assertTrue("[effek] renreren:beam starts at (0.50, 64.40, 3.50) scale 0.64 facing yaw 180" in out, out)
    }

    @Test
    fun `renreren squash squashes the nearest Pokemon and eases back, refuses a number out of range`() {
        // With no Pokémon around, squash prints nothing at all, not even an error.
        assertEquals("", Host.command("/renreren squash 0.5 1.5").trim())
        Host.spawn("charmander", 0.5, 3.5)
        // Ten ticks cover the command and the first frame drawn at the full 0.5 by 1.5 squash.
        assertTrue("drawn 1x: scaled 0.50 x 1.50" in Host.command("/renreren squash 0.5 1.5", 10))
        // Once the last eased frame at 0.95 by 1.05 is drawn, no further entity line follows, so
        // the scale is back to normal.
        assertFalse("[entity]" in Host.tick(30).substringAfter("scaled 0.95 x 1.05"))
        // The float argument is bounded at 4.0, so 9 is refused before the command runs.
        assertTrue("Float must not be more than 4.0, found 9.0" in Host.command("/renreren squash 9 1"))
    }

    @Test
    fun `renreren_effek plays one effect per subject and aim target, with the type resolved`() {
        val user = Host.spawn("charmander", 0.5, 3.5)
        // One user with two aim targets starts two flames; the result of play is discarded and
        // only the output of the two ticks is kept.
        val out = Host.play(cobblemonResource("fireblast"), user, Host.spawn("bulbasaur", 6.5, 3.5), Host.spawn("pikachu", 6.5, 0.5)).let { Host.tick(2) }
        assertEquals(2, Regex("renreren:flame starts").findAll(out).count(), out)
        // The generic ability timeline resolves its type from the Charmander user, which gives
        // fire.
        assertTrue("[effek] renreren:ability_fire starts" in Host.play(RenreRen.id("ability_generic"), user).let { Host.tick(2) })
    }

    @Test
    fun `renreren_scale squashes the target, off with pehkuiScaling`() {
        val user = Host.spawn("charmander", 0.5, 3.5)
        val target = Host.spawn("bulbasaur", 6.5, 3.5)
        Host.play(cobblemonResource("flamethrower"), user, target)
        // The entity's own string names it in the drawn line; 16 ticks reach the frame at the peak
        // squash of 1.15 by 0.70.
        assertTrue("$target drawn 1x: scaled 1.15 x 0.70" in Host.tick(16))
        // This wait lets the first pulse finish, so the second play starts from normal scale.
        Host.tick(30)
        off({ config.pehkuiScaling = it }) {
            Host.play(cobblemonResource("flamethrower"), user, target)
            assertFalse("scaled" in Host.tick(16))
        }
    }

    @Test
    fun `renreren_shake shakes the camera of a player in range, off with cameraShake`() {
        val user = Host.spawn("charmander", 0.5, 3.5)
        Host.play(cobblemonResource("earthquake"), user, Host.spawn("bulbasaur", 6.5, 3.5))
        Host.tick(8)
        // An offset sampled at partial tick 0 is non-zero only while a shake is running.
        assertFalse(CameraShake.offset(0f).all { it == 0f })
        Host.tick(40)
        off({ config.cameraShake = it }) {
            // The second play has no target; with cameraShake off, the offset must stay at zero.
            Host.play(cobblemonResource("earthquake"), user)
            Host.tick(8)
            assertTrue(CameraShake.offset(0f).all { it == 0f })
        }
    }

    @Test
    fun `renreren_flash fills the screen with its colour, off with screenFlash`() {
        val user = Host.spawn("charmander", 0.5, 3.5)
        val target = Host.spawn("bulbasaur", 6.5, 3.5)
        Host.play(cobblemonResource("hyperbeam"), user, target)
        // The fill spans the whole 854 by 480 screen; the alpha byte is matched with dots because
        // it changes as the flash fades.
        assertTrue(Regex("""\[hud] fill \(0, 0\)-\(854, 480\) colour #..FFF0C0""").containsMatchIn(Host.tick(30)))
        off({ config.screenFlash = it }) {
            Host.play(cobblemonResource("hyperbeam"), user, target)
            assertFalse("[hud]" in Host.tick(30))
        }
    }

    @Test
    fun `renreren_body moves the user toward the target, off with bodyMotion`() {
        val user = Host.spawn("charmander", 0.5, 3.5)
        val target = Host.spawn("bulbasaur", 6.5, 3.5)
        Host.play(cobblemonResource("tackle"), user, target)
        Host.tick(6)
        // Six ticks into the tackle, the user is drawn more than 3 blocks along x toward a target
        // that is 6 blocks away.
        assertTrue(BodyFx.sample(user, 0f)!!.dx > 3.0)
        Host.tick(20)
        off({ config.bodyMotion = it }) {
            Host.play(cobblemonResource("tackle"), user, target)
            Host.tick(6)
            // A null sample means no motion was registered for the user.
            assertNull(BodyFx.sample(user, 0f))
        }
    }

    @Test
    fun `each turn with a terrain plays its terrain timeline, off with fieldEffects`() {
        val battle = Battles.start(Host.spawn("pikachu", 0.5, 3.5), Host.spawn("bulbasaur", 6.5, 3.5))
        // The terrain is set directly on the context manager; onTurn only queues work, which
        // runDispatches then performs.
        battle.contextManager.set(BattleContext.Type.TERRAIN, BattleContext("electricterrain"))
        FieldFx.onTurn(battle)
        battle.runDispatches()
        // The terrain effect starts on the ground under the Pikachu.
        assertTrue("[effek] renreren:terrain_electric starts at (0.50, 64.00, 3.50)" in Host.tick(2))
        off({ config.fieldEffects = it }) {
            FieldFx.onTurn(battle)
            battle.runDispatches()
            assertFalse("[effek]" in Host.tick(2))
        }
    }

    @Test
    fun `leaving the world stops running emitters and clears body motions`() {
        val user = Host.spawn("charmander", 0.5, 3.5)
        Host.play(cobblemonResource("tackle"), user, Host.spawn("bulbasaur", 6.5, 3.5))
        Host.tick(8)
        assertNotNull(BodyFx.sample(user, 0f))
        // Leaving the client world happens outside a tick, so Host.tick(0) collects what printed
        // during the disconnect without running another tick.
        Host.client.field_1687!!.method_8525()
        assertTrue("[effek] renreren:impact stops" in Host.tick(0))
        assertNull(BodyFx.sample(user, 0f))
    }
}

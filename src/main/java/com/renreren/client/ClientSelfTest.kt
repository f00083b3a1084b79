/*
 * Runs a tick-driven state machine that moves from WAIT_TITLE through CREATING and SETUP to RUN
 * and DONE, with one shared timer counting ticks inside each stage and reset at each change. setup
 * queues spawning of the user and target on the server, then run plays the cases in order, one per
 * CASE_TICKS window, triggering each timeline at case tick 1 and saving screenshots at the
 * shotTicks offsets. After the last case, an optional battle between two newly spawned Pokémon
 * runs for BATTLE_TICKS ticks before DONE. The user, target and battle fields are written inside
 * server.execute blocks and read by later client ticks.
 */
package com.renreren.client

import com.bedrockk.molang.runtime.MoLangRuntime
import com.bedrockk.molang.runtime.value.DoubleValue
import com.renreren.RenreRen
import com.renreren.battle.TypeResolver
import com.renreren.keyframe.BodyKeyframe
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.molang.MoLangFunctions
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext
import com.cobblemon.mod.common.api.moves.animations.ActionEffects
import com.cobblemon.mod.common.api.moves.animations.TargetsProvider
import com.cobblemon.mod.common.api.moves.animations.UsersProvider
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.battles.BattleFormat
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor
import com.cobblemon.mod.common.battles.ai.RandomBattleAI
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import java.util.function.Function
import net.minecraft.class_1267
import net.minecraft.class_1928
import net.minecraft.class_1934
import net.minecraft.class_1940
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_318
import net.minecraft.class_3218
import net.minecraft.class_442
import net.minecraft.class_5285
import net.minecraft.class_5317
import net.minecraft.class_5455
import net.minecraft.class_7712
import net.minecraft.class_7723
import net.minecraft.class_7924

/**
 * Dev-only self-test that creates a fresh single-player world, plays each configured
 * move or RenreRen timeline between two spawned Pokémon and takes screenshots, then
 * optionally runs a short battle. Only active with -Drenreren.clientSelfTest=true.
 */
object ClientSelfTest {

    /**
     * Read once when the object is initialized; while it is false, tick returns at once and no
     * stage ever advances.
     */
    val enabled = System.getProperty("renreren.clientSelfTest") == "true"

    /**
     * The last entry starts with ability_, so trigger resolves it as a RenreRen timeline rather
     * than a Cobblemon move.
     */
    private const val DEFAULT = "flamethrower,fireblast,thunderbolt,hyperbeam,shadowball," +
            "closecombat,crunch,earthquake,surf,rockslide," +
            "stoneedge,swordsdance,protect,recover,raindance,psychic,icebeam,gigadrain,thunder," +
            "ability_intimidate"

    /**
     * A missing or blank property falls back to DEFAULT; entries are trimmed and empty ones
     * dropped, so "surf, ,thunder" yields two cases.
     */
    private val cases = (System.getProperty("renreren.selfTestMoves")
        ?.takeIf { it.isNotBlank() }
        ?: DEFAULT)
        .split(',').map { it.trim() }.filter { it.isNotEmpty() }

    // Screenshot ticks within each case, counted from the case start.
    private val shotTicks = intArrayOf(5, 9, 16, 26, 42)
    // Ticks spent on each case before moving to the next one.
    private const val CASE_TICKS = 80

    // After the move cases, a battle runs for -Drenreren.selfTestBattleSeconds
    // (default 30) seconds; 0 or less skips it.
    private val BATTLE_TICKS = (System.getProperty("renreren.selfTestBattleSeconds")?.toIntOrNull() ?: 30) * 20

    private enum class Stage { WAIT_TITLE, CREATING, SETUP, RUN, DONE }
    private var stage = Stage.WAIT_TITLE
    /**
     * Shared tick counter reused by every stage and reset at each transition; in RUN it holds the
     * tick within the current case.
     */
    private var timer = 0
    /**
     * Position in cases; once it reaches cases.size, run switches to the battle phase.
     */
    private var index = 0
    private var user: PokemonEntity? = null
    private var target: PokemonEntity? = null
    /**
     * Block Y of the player at setup, used both as the spawn height and as the base for the pinned
     * camera height.
     */
    private var baseY = 0.0
    /**
     * Ticks elapsed in the battle phase; 0 means startBattle has not been requested yet.
     */
    private var battleTicks = 0
    private var battle: PokemonBattle? = null

    /**
     * Must be called once per client tick; each stage checks its own readiness condition and
     * counts ticks with timer before advancing.
     */
    fun tick(mc: class_310) {
        if (!enabled) return
        when (stage) {
            Stage.WAIT_TITLE -> {
                // When field_1755 holds something other than a class_442 for more than 40 ticks,
                // field_41785 is cleared, method_1640 is called and a new class_442 is opened, and
                // the wait restarts.
                if (mc.field_1755 != null && mc.field_1755 !is class_442) {
                    if (++timer > 40) {
                        mc.field_1690.field_41785 = false
                        mc.field_1690.method_1640()
                        mc.method_1507(class_442())
                        timer = 0
                    }
                } else if (mc.field_1755 is class_442 && mc.method_18506() == null && ++timer > 40) {
                    timer = 0
                    stage = Stage.CREATING
                    // Three boolean game rules are set to false before the world settings are
                    // built.
                    val gamerules = class_1928()
                    gamerules.method_20746(class_1928.field_19396).method_20758(false, null)
                    gamerules.method_20746(class_1928.field_19406).method_20758(false, null)
                    gamerules.method_20746(class_1928.field_19390).method_20758(false, null)
                    val settings = class_1940(
                        "renreren_selftest", class_1934.field_9220, false, class_1267.field_5801, true,
                        gamerules, class_7712.field_40260
                    )
                    // Timestamped name so each run gets a brand-new world.
                    mc.method_41735().method_41895(
                        "renreren_selftest_${System.currentTimeMillis()}", settings,
                        class_5285(1L, false, false),
                        Function<class_5455, class_7723> { reg ->
                            reg.method_30530(class_7924.field_41250)
                                .method_40290(class_5317.field_25054).comp_349().method_45546()
                        },
                        mc.field_1755!!
                    )
                }
            }
            // The timer only increments on ticks where all four conditions hold, because of
            // short-circuiting, so the stage advances after 61 such ticks.
            Stage.CREATING -> {
                if (mc.field_1687 != null && mc.field_1724 != null && mc.method_1576() != null
                    && mc.field_1755 == null && ++timer > 60) { stage = Stage.SETUP; timer = 0 }
            }
            Stage.SETUP -> setup(mc)
            Stage.RUN -> run(mc)
            Stage.DONE -> {}
        }
    }

    /**
     * Returns early if method_1576() or field_1724 is null, so SETUP simply retries on the next
     * tick.
     */
    private fun setup(mc: class_310) {
        val server = mc.method_1576() ?: return
        val player = mc.field_1724 ?: return
        baseY = player.method_24515().method_10264().toDouble()
        mc.field_1690.field_1842 = true
        mc.field_1690.field_1837 = false
        // The world changes and spawns are queued on the server, and the stage moves to RUN
        // without waiting for them, so user and target may still be null on the first RUN ticks;
        // trigger tolerates this.
        server.execute {
            val level = server.method_30002()
            level.method_29199(6000L)
            server.method_3734().method_44252(server.method_3739().method_9217(), "gamerule doPokemonSpawning false")
            // Remove every non-player entity.
            server.method_3734().method_44252(server.method_3739().method_9217(), "kill @e[type=!minecraft:player]")
            // User and target face each other along the X axis.
            user = spawnSetup(level, "charizard", 0.5, -90f)
            target = spawnSetup(level, "blastoise", 7.5, 90f)
            // Runs after both spawns so the type checks can use user.
            checks()
        }
        stage = Stage.RUN
        // The negative start gives a settling delay: timer reaches 0 on the 40th RUN call, and the
        // first trigger at timer 1 comes on the 41st.
        timer = -40
    }

    private fun run(mc: class_310) {
        val player = mc.field_1724 ?: return
        // Pin the camera pose every tick so all screenshots share the same view.
        player.method_5808(4.0, baseY + 2.6, 7.0, 192f, 15f)
        player.method_5847(192f)

        // While timer is negative only the camera is pinned; from here on, during cases, timer is
        // the case-relative tick.
        if (++timer < 0) return

        if (index >= cases.size) {
            if (BATTLE_TICKS <= 0) {
                stage = Stage.DONE
                RenreRen.LOGGER.info("[clientselftest] done, {} cases", cases.size)
                mc.execute { mc.field_1687?.method_8525(); mc.method_1592() }
                return
            }
            // Requested only on the first battle tick; if method_1576() is null then, the battle
            // is never started, because battleTicks still advances and battle stays null.
            if (battleTicks == 0) startBattle(mc)
            // Tested before the increment, so this logs at battleTicks 99, 199 and so on.
            if (battleTicks % 100 == 99) {
                RenreRen.LOGGER.info("[clientselftest] battle turn={} ended={}", battle?.turn, battle?.ended)
            }
            val n = ++battleTicks
            // One screenshot every 15 ticks, numbered n / 15, so the default 600 battle ticks give
            // files 001 to 040.
            if (n % 15 == 0) {
                class_318.method_22690(
                    mc.field_1697, "renreren_battle_%03d.png".format(n / 15), mc.method_1522()
                ) {}
            }
            // Ends only after BATTLE_TICKS calls, then logs and calls method_8525 and method_1592
            // like the no-battle path.
            if (battleTicks < BATTLE_TICKS) return
            stage = Stage.DONE
            RenreRen.LOGGER.info("[clientselftest] done, {} cases + battle", cases.size)
            mc.execute { mc.field_1687?.method_8525(); mc.method_1592() }
            return
        }

        val move = cases[index]
        // Because timer resets to 0 in the same call that advances index, each case spans ticks 1
        // to 80 and triggers exactly once.
        if (timer == 1) trigger(mc, move)
        // indexOf gives -1 off the listed ticks; at tick 16 shot is 2, producing
        // renreren_surf_2.png for surf.
        val shot = shotTicks.indexOf(timer)
        if (shot >= 0) {
            val name = "renreren_${move}_$shot.png"
            class_318.method_22690(mc.field_1697, name, mc.method_1522()) { }
        }
        if (timer >= CASE_TICKS) {
            timer = 0
            index++
        }
    }

    /**
     * Removes the test pair and starts a GEN_9_SINGLES battle with a RandomBattleAI on each side;
     * battle is set only on success, otherwise a warning is logged and battle stays null.
     */
    private fun startBattle(mc: class_310) {
        val server = mc.method_1576() ?: return
        // Replaces the test pair with one fresh Pokémon per side.
        server.execute {
            user?.method_31472(); target?.method_31472()
            val level = server.method_30002()
            val a = spawnBattle(level, "gyarados level=60 ability=intimidate", 0.5, -90f)
            val b = spawnBattle(level, "pelipper level=60 ability=drizzle", 7.5, 90f)
            // Each actor is keyed by the pokemon's uuid and wraps that pokemon in a BattlePokemon.
            val sideA = BattleSide(PokemonBattleActor(a.pokemon.uuid, BattlePokemon(a.pokemon), -1f, RandomBattleAI()))
            val sideB = BattleSide(PokemonBattleActor(b.pokemon.uuid, BattlePokemon(b.pokemon), -1f, RandomBattleAI()))
            BattleRegistry.startBattle(BattleFormat.GEN_9_SINGLES, sideA, sideB, false)
                .ifSuccessful { battle = it; RenreRen.LOGGER.info("[clientselftest] battle started {}", it.battleId) }
                .ifErrored { RenreRen.LOGGER.warn("[clientselftest] battle failed to start: {}", it) }
        }
    }

    /**
     * Logs PASS/FAIL for the instruction mixins, the RenreRen weather and terrain
     * timelines, type resolution on the user and Tackle's body keyframe.
     */
    private fun checks() {
        // The mixin handler methods must be present in the Cobblemon instruction classes.
        for ((klass, gate) in listOf(
            "com.cobblemon.mod.common.battles.interpreter.instructions.WeatherInstruction" to "renreren\$weather",
            "com.cobblemon.mod.common.battles.interpreter.instructions.TurnInstruction" to "renreren\$turn",
        )) {
            // A class that fails to load becomes a one-entry error list, so the failure is logged
            // with this check instead of being thrown.
            val names = runCatching { Class.forName(klass).declaredMethods.map { it.name } }
                .getOrElse { listOf("error: $it") }
            // A substring match is enough, since the handler name only needs to contain the gate
            // text.
            val mixInApplied = names.any { it.contains(gate) }
            logCheck("mixin ${klass.substringAfterLast('.')}", mixInApplied)
        }
        for (id in listOf("fx_weather_raindance", "fx_weather_sunnyday",
                          "fx_terrain_electricterrain", "fx_terrain_psychicterrain")) {
            // Passes only if the timeline id is registered in ActionEffects.
            logCheck("timeline $id", ActionEffects.actionEffects[RenreRen.id(id)] != null)
        }
        // All type and Tackle checks are skipped if user was never spawned.
        val u = user ?: return
        val form = TypeResolver.resolve("form", u, null)
        logCheck("type form (charizard)", form == "fire", form)
        val held = TypeResolver.resolve("held", u, null)   // no held item → own type
        logCheck("type held (no item -> own type)", held == "fire", held)
        val hp = TypeResolver.resolve("hiddenpower", u, null)
        // Only requires a result other than normal; the actual resolved type is logged as detail.
        logCheck("type hiddenpower", hp != "normal", hp)
        // Tackle's timeline should contain a BodyKeyframe.
        val tackle = ActionEffects.actionEffects[class_2960.method_60655("cobblemon", "tackle")]
        val hasBody = tackle?.timeline?.any { it is BodyKeyframe } ?: false
        logCheck("tackle has body keyframe", hasBody)
    }

    /**
     * detail defaults to an empty string, so checks without a value still fill all three log
     * placeholders.
     */
    private fun logCheck(name: String, ok: Boolean, detail: Any? = "") {
        RenreRen.LOGGER.info("[clientselftest] check {} {} {}", if (ok) "PASS" else "FAIL", name, detail)
    }

    private fun trigger(mc: class_310, id: String) {
        val server = mc.method_1576() ?: return
        // "ability_" and "fx_" ids are RenreRen timelines; anything else is a Cobblemon move.
        val rl = if (id.startsWith("ability_") || id.startsWith("fx_"))
            // For example, "surf" becomes cobblemon:surf, while "ability_intimidate" goes through
            // RenreRen.id.
            RenreRen.id(id) else class_2960.method_60655("cobblemon", id)
        server.execute {
            // A missing timeline only logs a warning; run still takes that case's screenshots and
            // counts its full CASE_TICKS.
            val timeline = ActionEffects.actionEffects[rl] ?: run {
                RenreRen.LOGGER.warn("[clientselftest] no timeline {}", rl); return@execute
            }
            val u = user ?: return@execute
            val t = target ?: return@execute
            val runtime = MoLangRuntime()
            MoLangFunctions.addStandardFunctions(runtime.environment.query)
            // missed and failed return 0 and hurt returns 1, so any timeline query on them sees a
            // move that neither missed nor failed and did hurt.
            runtime.environment.query.addFunction("missed") { DoubleValue(0.0) }
            runtime.environment.query.addFunction("failed") { DoubleValue(0.0) }
            runtime.environment.query.addFunction("hurt") { DoubleValue(1.0) }
            val providers = mutableListOf(
                UsersProvider(u),
                TargetsProvider(t)
            )
            val ctx = ActionEffectContext(
                timeline, providers = providers, runtime = runtime,
                level = server.method_30002()
            )
            // The context carries one user and one target provider, so the timeline plays from the
            // user toward the target.
            timeline.run(ctx)
            RenreRen.LOGGER.info("[clientselftest] playing {}", rl)
        }
    }

    /**
     * Spawns a level-50 entity at (x, baseY, 0.5) with position yaw, field_6283 and field_6241 all
     * set to yaw, and calls method_5977(true), which spawnBattle does not.
     */
    private fun spawnSetup(level: class_3218, species: String, x: Double, yaw: Float): PokemonEntity {
        val pokemon = PokemonProperties.parse("$species level=50").createEntity(level)
        pokemon.method_5808(x, baseY, 0.5, yaw, 0f)
        pokemon.field_6283 = yaw
        pokemon.field_6241 = yaw
        pokemon.method_5977(true)
        level.method_8649(pokemon)
        return pokemon
    }

    /**
     * Takes the full property string, so level and ability come from the caller; besides the
     * position yaw, only field_6283 is set.
     */
    private fun spawnBattle(level: class_3218, props: String, x: Double, yaw: Float): PokemonEntity {
        val pokemon = PokemonProperties.parse(props).createEntity(level)
        pokemon.method_5808(x, baseY, 0.5, yaw, 0f)
        pokemon.field_6283 = yaw
        level.method_8649(pokemon)
        return pokemon
    }
}

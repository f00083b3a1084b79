package com.renreren.selftest

import com.bedrockk.molang.runtime.MoLangRuntime
import com.bedrockk.molang.runtime.value.DoubleValue
import com.renreren.RenreRen
import com.renreren.keyframe.EffekKeyframe
import com.renreren.scale.FxScale
import com.cobblemon.mod.common.api.molang.MoLangFunctions
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext
import com.cobblemon.mod.common.api.moves.animations.ActionEffects
import com.cobblemon.mod.common.api.moves.animations.TargetsProvider
import com.cobblemon.mod.common.api.moves.animations.UsersProvider
import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.battles.ShowdownInterpreter
import com.cobblemon.mod.common.util.cobblemonResource
import net.fabricmc.fabric.api.gametest.v1.FabricGameTest
import net.minecraft.class_1297
import net.minecraft.class_243
import net.minecraft.class_4516
import net.minecraft.class_6302
import virtuoel.pehkui.api.ScaleTypes

/**
 * End-to-end checks that the RenreRen wiring works in a running server.
 *
 * They spawn two real Pokémon, run action-effect timelines against them, and assert that the
 * timelines complete and that the Pehkui squash was applied.
 */
class RenreRenGameTest : FabricGameTest {

    /** Runtime with Cobblemon's standard queries plus fixed `missed`, `failed` and `hurt` results. */
    private fun runtime(): MoLangRuntime = MoLangRuntime().apply {
        // The three queries always answer never missed, never failed and always hurt, so every run
        // takes the same branches.
        MoLangFunctions.addStandardFunctions(environment.query)
        environment.query.addFunction("missed") { DoubleValue(0.0) }
        environment.query.addFunction("failed") { DoubleValue(0.0) }
        environment.query.addFunction("hurt") { DoubleValue(1.0) }
    }

    private fun spawn(helper: class_4516, species: String, x: Double): class_1297 {
        // Every spawn is level 20, so species is the only thing that differs between spawns.
        val props = PokemonProperties.parse("$species level=20")
        val pokemon = props.createEntity(helper.method_35943())
        val at = helper.method_35978(class_243(x, 2.0, 1.5))
        pokemon.method_5808(at.field_1352, at.field_1351, at.field_1350, 0.0f, 0.0f)
        helper.method_35943().method_8649(pokemon)
        return pokemon
    }

    /** The data-driven keyframe type must be registered, and a real move's timeline must run + squash. */
    @class_6302(method_35932 = 240, method_35936 = "fabric-gametest-api-v1:empty")
    fun moveTimelineRunsAndSquashes(helper: class_4516) {
        // The "renreren_effek" keyframe type is registered with Cobblemon.
        helper.method_46226(ActionEffectKeyframe.types.containsKey("renreren_effek"), "keyframe type not registered")

        // Our override of flamethrower (overriding cobblemon's) is installed AND carries our keyframe.
        val fx = ActionEffects.actionEffects[cobblemonResource("flamethrower")]
            ?: throw AssertionError("cobblemon:flamethrower missing")
        helper.method_46226(fx.timeline.any { it is EffekKeyframe }, "RenreRen override not installed")

        // The ShowdownInterpreter mixin applied.
        helper.method_46226(
            ShowdownInterpreter::class.java.declaredMethods.any { "onAbility" in it.name },
            "ShowdownInterpreter mixin did not apply",
        )

        // Run it against two real Pokémon and let it (and the squash decay) play out.
        val user = spawn(helper, "charmander", 1.5)
        // The x values 1.5 and 6.5 place the two spawns 5 apart along x.
        val target = spawn(helper, "bulbasaur", 6.5)

        // The user and target providers give the timeline both Pokémon. Each run gets a fresh
        // runtime with the same fixed queries.
        val context = ActionEffectContext(
            fx,
            providers = mutableListOf(UsersProvider(user), TargetsProvider(target)),
            runtime = runtime(),
            level = helper.method_35943(),
        )
        val play = fx.run(context)

        // Sample every tick and keep the lowest model height seen.
        var squashed = false
        // This starts at 1.0, so it only falls if some sample shows the model shrinking.
        var minModelHeight = 1.0f
        helper.method_36040 {
            minModelHeight = minOf(minModelHeight, ScaleTypes.MODEL_HEIGHT.getScaleData(target).scale)
            // RenreRen's own scale target must be squashed.
            if (FxScale.HEIGHT.getScaleData(target).targetScale < 0.99f) squashed = true
        }
        helper.method_36018 {
            helper.method_46226(play.isDone, "timeline still running")
            helper.method_49994(play.isCompletedExceptionally, "timeline failed")
            helper.method_46226(squashed, "Pehkui squash never applied to the target")
            helper.method_46226(minModelHeight < 0.97f, "model_height never reflected the squash ($minModelHeight)")
            RenreRen.LOGGER.info("[selftest] flamethrower OK, min model height {}", minModelHeight)
        }
    }

    /** Ability, status and move timelines must all exist and run without error. */
    @class_6302(method_35932 = 200, method_35936 = "fabric-gametest-api-v1:empty")
    fun abilityAndStatusTimelinesRun(helper: class_4516) {
        val user = spawn(helper, "gyarados", 1.5)
        val foe = spawn(helper, "pikachu", 6.5)

        // Exercise each path: ability timelines, status timelines and plain moves.
        val ids = listOf(
            RenreRen.id("ability_intimidate"),
            RenreRen.id("ability_drizzle"),
            cobblemonResource("burn"),
            cobblemonResource("boost"),
            cobblemonResource("earthquake"),
            cobblemonResource("protect"),
            cobblemonResource("swordsdance"),
            cobblemonResource("hyperbeam"),
        )
        // A missing id throws in the middle of the map. Timelines started before it keep running,
        // but the test fails.
        val plays = ids.map { id ->
            val fx = ActionEffects.actionEffects[id] ?: throw AssertionError("missing timeline $id")
            val context = ActionEffectContext(
                fx,
                providers = mutableListOf(UsersProvider(user), TargetsProvider(foe)),
                runtime = runtime(),
                level = helper.method_35943(),
            )
            // All eight timelines start together against the same two Pokémon, so they play out at
            // the same time.
            fx.run(context)
        }

        helper.method_36018 {
            // map keeps order, so index i pairs each future with its id for the failure message.
            plays.forEachIndexed { i, f ->
                helper.method_46226(f.isDone, "${ids[i]} still running")
                helper.method_49994(f.isCompletedExceptionally, "${ids[i]} failed")
            }
            RenreRen.LOGGER.info("[selftest] {} ability/status/move timelines OK", ids.size)
        }
    }
}

// Stand-in for Cobblemon's action effects: timelines loaded from data/<ns>/action_effects/*.json and played keyframe after keyframe.
package com.cobblemon.mod.common.api.moves.animations

import com.bedrockk.molang.runtime.MoLangRuntime
import com.cobblemon.mod.common.api.molang.ExpressionLike
import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe
import com.cobblemon.mod.common.util.asExpressionLike
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URL
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import net.minecraft.class_1297
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.slf4j.LoggerFactory

class ActionEffectTimeline(val timeline: List<ActionEffectKeyframe>) {
    /** Plays each keyframe once the previous one's future completes. */
    fun run(context: ActionEffectContext): CompletableFuture<Unit> =
        timeline.fold(CompletableFuture.completedFuture(Unit)) { previous, keyframe ->
            previous.thenCompose {
                context.currentKeyframe = keyframe
                keyframe.play(context)
            }
        }
}

class ActionEffectContext(
    val actionEffect: ActionEffectTimeline,
    var currentKeyframe: ActionEffectKeyframe? = null,
    val providers: List<Any> = mutableListOf(),
    val runtime: MoLangRuntime = MoLangRuntime(),
    val level: class_1937? = null,
)

interface EntityProvider {
    fun getEntities(): List<class_1297>
}

class UsersProvider(private val entities: List<class_1297>) : EntityProvider {
    constructor(vararg entities: class_1297) : this(entities.toList())

    override fun getEntities() = entities
}

class TargetsProvider(private val entities: List<class_1297>) : EntityProvider {
    constructor(vararg entities: class_1297) : this(entities.toList())

    override fun getEntities() = entities
}

/** Subscribers are called after each load. */
class SimpleObservable<T> {
    private val handlers = mutableListOf<(T) -> Unit>()

    fun subscribe(handler: (T) -> Unit) { handlers += handler }
    fun emit(value: T) = handlers.forEach { it(value) }
}

object ActionEffects {
    private val LOGGER = LoggerFactory.getLogger("Cobblemon")
    private val gson = GsonBuilder()
        .registerTypeHierarchyAdapter(ExpressionLike::class.java, JsonDeserializer { json, _, _ -> json.asString.asExpressionLike() })
        .create()

    val actionEffects = mutableMapOf<class_2960, ActionEffectTimeline>()
    val observable = SimpleObservable<ActionEffects>()

    /** Loads every `data/<ns>/action_effects/<path>.json` on the class path as `<ns>:<path>`, then tells the subscribers. */
    fun load() {
        actionEffects.clear()
        // Files are found through the class loader's data folders, so only bundled JSON loads in
        // this stub; Cobblemon reads action effects through the data pack reload system, which
        // also sees world and user data packs.
        for (url in ActionEffects::class.java.classLoader.getResources("data")) {
            walk(url) { root ->
                Files.walk(root).use { files ->
                    files.filter { file -> file.toString().endsWith(".json") && root.relativize(file).let { it.nameCount > 2 && it.getName(1).toString() == "action_effects" } }
                        .forEach { file -> read(root, file) }
                }
            }
        }
        LOGGER.info("Loaded {} action effects", actionEffects.size)
        observable.emit(this)
    }

    private fun walk(url: URL, action: (Path) -> Unit) {
        if (url.protocol == "jar") {
            FileSystems.newFileSystem(Paths.get(URL(url.path.substringBefore("!")).toURI())).use { action(it.getPath("data")) }
        } else {
            action(Paths.get(url.toURI()))
        }
    }

    private fun read(root: Path, file: Path) {
        val relative = root.relativize(file)
        val path = relative.subpath(2, relative.nameCount).joinToString("/").removeSuffix(".json")
        val id = class_2960.method_60655(relative.getName(0).toString(), path)
        try {
            val json = JsonParser.parseString(Files.readString(file)).asJsonObject
            actionEffects[id] = ActionEffectTimeline(json.getAsJsonArray("timeline").map { keyframe(it.asJsonObject) })
        } catch (e: Exception) {
            LOGGER.error("Failed to load action effect {} from {}: {}", id, file, e.toString())
        }
    }

    private fun keyframe(json: JsonObject): ActionEffectKeyframe {
        val type = json.get("type")?.asString ?: throw IllegalArgumentException("keyframe without a type")
        val cls = ActionEffectKeyframe.types[type] ?: throw IllegalArgumentException("unknown keyframe type $type")
        return gson.fromJson(json, cls)
    }
}

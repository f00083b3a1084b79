// Stand-in for Pehkui's scale API: registries, scale types, per-entity scale data easing to its target, and typed modifiers.
package virtuoel.pehkui.api

import java.util.WeakHashMap
import net.minecraft.class_1297
import net.minecraft.class_2960

object ScaleRegistries {
    @JvmField val SCALE_TYPES = LinkedHashMap<class_2960, ScaleType>()
    @JvmField val SCALE_MODIFIERS = LinkedHashMap<class_2960, ScaleModifier>()

    @JvmStatic
    fun <T> register(registry: MutableMap<class_2960, T>, id: class_2960, entry: T): T {
        require(id !in registry) { "$id is already registered" }
        registry[id] = entry
        return entry
    }

    /** Eases every entity's scales one tick toward their targets. */
    fun tick() = SCALE_TYPES.values.forEach { it.tick() }
}

open class ScaleModifier {
    open fun modifyScale(data: ScaleData, value: Float) = value
}

/** Multiplies by the same entity's scale of another type. */
class TypedScaleModifier(private val type: () -> ScaleType) : ScaleModifier() {
    override fun modifyScale(data: ScaleData, value: Float) = value * type().getScaleData(data.entity).scale
}

class ScaleType private constructor(private val persistence: Boolean, private val tickDelay: Int) {
    val defaultBaseValueModifiers = LinkedHashSet<ScaleModifier>()
    private val data = WeakHashMap<class_1297, ScaleData>()

    fun getScaleData(entity: class_1297): ScaleData = data.getOrPut(entity) { ScaleData(this, entity, persistence, tickDelay) }
    fun tick() = data.values.toList().forEach { it.tick() }

    class Builder private constructor() {
        private var persistence = true
        private var tickDelay = 20

        fun defaultPersistence(persistence: Boolean) = apply { this.persistence = persistence }
        fun defaultTickDelay(ticks: Int) = apply { tickDelay = ticks }
        fun build() = ScaleType(persistence, tickDelay)

        companion object {
            @JvmStatic fun create() = Builder()
        }
    }
}

class ScaleData(private val type: ScaleType, val entity: class_1297, var persistence: Boolean, var scaleTickDelay: Int) {
    private var baseScale = 1f
    private var initialScale = 1f
    private var ticks = 0

    /** Setting it starts a move from the current base scale, over [scaleTickDelay] ticks. */
    var targetScale = 1f
        set(value) {
            initialScale = baseScale
            field = value
            ticks = 0
        }

    /** The base scale times every modifier of the type. */
    val scale: Float get() = type.defaultBaseValueModifiers.fold(baseScale) { value, modifier -> modifier.modifyScale(this, value) }

    fun tick() {
        if (baseScale == targetScale) return
        ticks++
        baseScale = if (ticks >= scaleTickDelay) targetScale else initialScale + (targetScale - initialScale) * ticks / scaleTickDelay
    }
}

object ScaleTypes {
    /**
     * Only two types here; Pehkui registers many more, such as BASE and WIDTH.
     */
    @JvmField val MODEL_WIDTH = register("model_width")
    @JvmField val MODEL_HEIGHT = register("model_height")

    private fun register(path: String) = ScaleRegistries.register(
        ScaleRegistries.SCALE_TYPES, class_2960.method_60655("pehkui", path), ScaleType.Builder.create().build(),
    )
}

// Stand-in for Minecraft's identifier, vector, box, matrix-stack and math helper classes (intermediary names).
package net.minecraft

import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.sqrt

/** Identifier. */
class class_2960(private val namespace: String, private val path: String) {
    fun method_12836() = namespace
    fun method_12832() = path
    override fun equals(other: Any?) = other is class_2960 && other.namespace == namespace && other.path == path
    override fun hashCode() = toString().hashCode()
    override fun toString() = "$namespace:$path"

    companion object {
        private val NAMESPACE = Regex("[a-z0-9_.-]+")
        private val PATH = Regex("[a-z0-9_./-]+")

        @JvmStatic
        fun method_60655(namespace: String, path: String): class_2960 {
            // Invalid input throws IllegalArgumentException from `require` here, while Minecraft
            // throws its InvalidIdentifierException.
            require(NAMESPACE.matches(namespace) && PATH.matches(path)) { "Non [a-z0-9_.-] character in identifier: $namespace:$path" }
            return class_2960(namespace, path)
        }

        /** Parses `ns:path` (no namespace means `minecraft`), null when invalid. */
        @JvmStatic
        fun method_12829(s: String): class_2960? {
            val namespace = if (':' in s) s.substringBefore(':') else "minecraft"
            val path = s.substringAfter(':')
            return if (NAMESPACE.matches(namespace) && PATH.matches(path)) class_2960(namespace, path) else null
        }
    }
}

/** Vec3d. */
class class_243(@JvmField val field_1352: Double, @JvmField val field_1351: Double, @JvmField val field_1350: Double) {
    fun method_1019(v: class_243) = method_1031(v.field_1352, v.field_1351, v.field_1350)
    fun method_1031(x: Double, y: Double, z: Double) = class_243(field_1352 + x, field_1351 + y, field_1350 + z)
    fun method_1020(v: class_243) = method_1031(-v.field_1352, -v.field_1351, -v.field_1350)
    fun method_1021(d: Double) = class_243(field_1352 * d, field_1351 * d, field_1350 * d)
    fun method_1025(v: class_243) = method_1020(v).method_1027()
    fun method_1022(v: class_243) = sqrt(method_1025(v))
    fun method_1027() = field_1352 * field_1352 + field_1351 * field_1351 + field_1350 * field_1350
    fun method_1033() = sqrt(method_1027())
    /**
     * This rounds to two decimals, while Minecraft's Vec3d prints each coordinate at full
     * precision.
     */
    override fun toString() = "(%.2f, %.2f, %.2f)".format(field_1352, field_1351, field_1350)

    companion object {
        @JvmField val field_1353 = class_243(0.0, 0.0, 0.0)
    }
}

/** Box. */
class class_238(val minX: Double, val minY: Double, val minZ: Double, val maxX: Double, val maxY: Double, val maxZ: Double) {
    fun method_1014(d: Double) = class_238(minX - d, minY - d, minZ - d, maxX + d, maxY + d, maxZ + d)
    fun intersects(o: class_238) = minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ
}

/** Vec3i. */
open class class_2382(val x: Int, val y: Int, val z: Int) {
    fun method_10264() = y
}

/** BlockPos. */
class class_2338(x: Int, y: Int, z: Int) : class_2382(x, y, z)

/** MathHelper. */
object class_3532 {
    @JvmStatic
    fun method_15363(v: Float, min: Float, max: Float) = if (v < min) min else if (v > max) max else v
}

/** MatrixStack over JOML matrices. */
class class_4587 {
    private val stack = ArrayDeque(listOf(Matrix4f()))
    val top: Matrix4f get() = stack.last()

    fun method_22904(x: Double, y: Double, z: Double) { top.translate(x.toFloat(), y.toFloat(), z.toFloat()) }
    fun method_22907(q: Quaternionf) { top.rotate(q) }
    fun method_22903() { stack.addLast(Matrix4f(top)) }
    fun method_22909() { stack.removeLast() }
    fun translation(): Vector3f = top.getTranslation(Vector3f())
}

/** RotationAxis. */
fun interface class_7833 {
    fun rotation(rad: Float): Quaternionf
    fun rotationDegrees(deg: Float): Quaternionf = rotation(Math.toRadians(deg.toDouble()).toFloat())

    companion object {
        @JvmField val field_40716 = class_7833 { Quaternionf().rotationY(it) }
    }
}

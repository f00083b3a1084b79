// Stand-in for Minecraft's entities and worlds (intermediary names): plain, one flat world shared by server and client.
package net.minecraft

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.minecraft.server.MinecraftServer
import kotlin.math.sqrt

/** Entity. Nothing moves by itself, so the lerped position is the position. */
open class class_1297(private var world: class_1937, private val width: Float, private val height: Float, private val name: String) {
    private val id = ++lastId
    private var removed = false
    private var x = 0.0
    private var y = 0.0
    private var z = 0.0
    private var yaw = 0f
    var pitch = 0f

    fun method_5628() = id
    fun method_37908() = world
    fun method_31481() = removed
    fun method_31472() { removed = true; world.entities.remove(this) }
    fun method_17681() = width
    fun method_17682() = height
    fun method_19538() = class_243(x, y, z)
    fun method_30950(partial: Float) = method_19538()
    fun method_36454() = yaw
    fun method_5705(partial: Float) = yaw
    fun method_23317() = x
    fun method_23318() = y
    fun method_23321() = z
    fun method_24515() = class_2338(Math.floor(x).toInt(), Math.floor(y).toInt(), Math.floor(z).toInt())
    fun method_5707(v: class_243) = method_19538().method_1025(v)
    fun method_5858(e: class_1297) = method_5707(e.method_19538())
    fun method_5739(e: class_1297) = sqrt(method_5858(e)).toFloat()
    fun method_5829() = class_238(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2)
    fun method_5477(): class_2561 = class_2561.method_43470(name)

    fun method_5808(x: Double, y: Double, z: Double, yaw: Float, pitch: Float) {
        this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch
    }

    internal fun moveTo(world: class_1937) { this.world = world }

    override fun toString() = "$name#$id"

    companion object {
        private var lastId = 0
    }
}

/** LivingEntity. */
open class class_1309(world: class_1937, width: Float, height: Float, name: String) : class_1297(world, width, height, name) {
    @JvmField var field_6283 = 0f
    @JvmField var field_6241 = 0f

    fun method_5847(headYaw: Float) { field_6241 = headYaw }
}

/** MobEntity. */
open class class_1308(world: class_1937, width: Float, height: Float, name: String) : class_1309(world, width, height, name) {
    var aiDisabled = false

    fun method_5977(disabled: Boolean) { aiDisabled = disabled }
}

/** ServerPlayerEntity. */
open class class_3222(world: class_3218) : class_1309(world, 0.6f, 1.8f, "Player")

/** ClientPlayerEntity: the same one player object, as server and client share their entities. */
class class_746(world: class_3218) : class_3222(world)

/** BlockView. */
interface class_1922

/** World. */
abstract class class_1937 : class_1922 {
    abstract val entities: MutableList<class_1297>

    fun method_8469(id: Int) = entities.firstOrNull { it.method_5628() == id }
}

/** ServerWorld: flat and empty of blocks. */
class class_3218(val server: MinecraftServer) : class_1937() {
    override val entities = mutableListOf<class_1297>()
    var timeOfDay = 0L

    fun method_18456(): List<class_3222> = entities.filterIsInstance<class_3222>()

    fun <T : class_1297> method_18467(type: Class<T>, box: class_238): List<T> =
        entities.filter { type.isInstance(it) && !it.method_31481() && it.method_5829().intersects(box) }.map(type::cast)

    /**
     * This always returns true and appends the entity even if it is already in the list, so
     * repeated calls put duplicates in `entities`; Minecraft's spawnEntity can return false and
     * refuses an entity already present.
     */
    fun method_8649(entity: class_1297): Boolean {
        entity.moveTo(this)
        entities += entity
        return true
    }

    fun method_29199(time: Long) { timeOfDay = time }
}

/** ClientWorld: holds the server world's own entity objects (one process, as an integrated server). */
class class_638(val serverWorld: class_3218, private val client: class_310) : class_1937() {
    override val entities get() = serverWorld.entities

    /** Disconnect: fires DISCONNECT and leaves the world. */
    fun method_8525() {
        // The network handler argument is null here, while Fabric passes the client's play network
        // handler to DISCONNECT listeners.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client)
        client.leaveWorld()
    }
}

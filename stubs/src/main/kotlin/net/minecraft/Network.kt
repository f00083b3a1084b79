// Stand-in for Minecraft's custom payloads, packet codecs and byte buffers (intermediary names): bytes really written and read.
package net.minecraft

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** CustomPayload. */
interface class_8710 {
    fun method_56479(): class_9154<out class_8710>

    /** CustomPayload.Id. */
    class class_9154<T : class_8710>(val id: class_2960) {
        override fun equals(other: Any?) = other is class_9154<*> && other.id == id
        override fun hashCode() = id.hashCode()
    }
}

fun interface class_9142<B, V> {
    fun encode(buf: B, value: V)
}

fun interface class_9141<B, V> {
    fun decode(buf: B): V
}

/** PacketCodec. */
class class_9139<B, V>(private val encoder: class_9142<B, V>, private val decoder: class_9141<B, V>) {
    fun encode(buf: B, value: V) = encoder.encode(buf, value)
    fun decode(buf: B): V = decoder.decode(buf)

    companion object {
        @JvmStatic fun <B, V> method_56437(encoder: class_9142<B, V>, decoder: class_9141<B, V>) = class_9139(encoder, decoder)
    }
}

/** PacketByteBuf: writes to a growing buffer, reads from the bytes given. */
open class class_2540(bytes: ByteArray = ByteArray(0)) {
    private val out = ByteArrayOutputStream()
    /**
     * Written bytes never become readable from the same object, because reads see only the
     * constructor's bytes; to read back, pass toByteArray() to a new buffer, unlike Netty-backed
     * buffers, which read what was written.
     */
    private val input = ByteBuffer.wrap(bytes)

    fun toByteArray(): ByteArray = out.toByteArray()
    fun readableBytes() = input.remaining()

    fun method_10804(value: Int) {
        var v = value
        while (v and 0x7F.inv() != 0) { out.write(v and 0x7F or 0x80); v = v ushr 7 }
        out.write(v)
    }

    fun method_10816(): Int {
        var result = 0
        var shift = 0
        while (true) {
            val b = readByte().toInt()
            result = result or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
            if (shift >= 35) throw IllegalStateException("VarInt too big")
        }
    }

    /**
     * There is no 32767-character cap here, while Minecraft's writeString throws for longer
     * strings.
     */
    fun method_10814(s: String) { val b = s.toByteArray(); method_10804(b.size); out.write(b) }
    fun method_19772(): String {
        val length = method_10816()
        if (length < 0 || length > readableBytes()) throw IllegalStateException("String length $length out of range")
        return String(ByteArray(length).also { input.get(it) })
    }

    fun method_10812(id: class_2960) = method_10814(id.toString())
    fun method_10810(): class_2960 = method_19772().let { class_2960.method_12829(it) ?: throw IllegalStateException("Invalid identifier $it") }

    fun <T> method_34062(collection: Collection<T>, encoder: (class_2540, T) -> Unit) {
        method_10804(collection.size)
        collection.forEach { encoder(this, it) }
    }

    fun <T> method_34066(decoder: (class_2540) -> T): List<T> = List(method_10816()) { decoder(this) }

    fun method_52940(v: Double) = writeLong(java.lang.Double.doubleToLongBits(v))
    fun method_52941(v: Float) = method_53002(java.lang.Float.floatToIntBits(v))
    fun method_52964(v: Boolean) = method_52997(if (v) 1 else 0)
    fun method_52997(v: Int) = out.write(v)
    fun method_53002(v: Int) = out.write(ByteBuffer.allocate(4).putInt(v).array())
    private fun writeLong(v: Long) = out.write(ByteBuffer.allocate(8).putLong(v).array())

    fun readDouble() = input.getDouble()
    fun readFloat() = input.getFloat()
    fun readInt() = input.getInt()
    fun readByte() = input.get()
    fun readBoolean() = readByte().toInt() != 0
}

/** RegistryByteBuf. */
class class_9129(bytes: ByteArray = ByteArray(0)) : class_2540(bytes)

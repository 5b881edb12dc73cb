/*
 * Defines how Kotlin values cross the native boundary. Scalars and object handles pass directly
 * through lift and lower. Compound values are serialised into a RustBuffer with write, sized
 * beforehand by allocationSize, and read back with read; FfiConverterRustBuffer joins the two by
 * routing lift and lower through a whole buffer. The generic Optional, Sequence and Map converters
 * nest an inner converter, and the named objects at the end fix the combinations the API uses. The
 * byte layout of any compound value therefore follows from how these pieces are composed.
 */
package computer.iroh

import java.nio.ByteBuffer

interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType
    fun lower(value: KotlinType): FfiType
    fun read(buf: ByteBuffer): KotlinType
    /**
     * Must be an upper bound on the bytes write() produces, because the buffer is allocated from
     * it and never grown.
     */
    fun allocationSize(value: KotlinType): ULong
    fun write(value: KotlinType, buf: ByteBuffer)

    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            val bbuf = rbuf.asByteBuffer()
            write(value, bbuf)
            // The length is what was actually written, which can be less than the allocation, as
            // it often is for strings.
            rbuf.len = bbuf.position().toLong()
            return rbuf
        } catch (e: Throwable) {
            // Without this free, a failing write would leak the native buffer.
            RustBuffer.free(rbuf)
            throw e
        }
    }

    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        try {
            val byteBuf = rbuf.asByteBuffer()
            val item = read(byteBuf)
            // Every byte must be consumed; leftover bytes mean the reader and the writer disagree
            // on the layout.
            if (byteBuf.hasRemaining()) throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            return item
        } finally {
            // The buffer is freed on success and on failure alike, so callers must not use it
            // after lifting.
            RustBuffer.free(rbuf)
        }
    }
}

interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    /**
     * Any non-zero byte reads as true; lower only ever writes 0 or 1.
     */
    override fun lift(value: Byte) = value.toInt() != 0
    override fun lower(value: Boolean): Byte = if (value) 1 else 0
    override fun read(buf: ByteBuffer) = lift(buf.get())
    override fun allocationSize(value: Boolean) = 1UL
    override fun write(value: Boolean, buf: ByteBuffer) { buf.put(lower(value)) }
}

object FfiConverterInt : FfiConverter<Int, Int> {
    override fun lift(value: Int) = value
    override fun lower(value: Int) = value
    override fun read(buf: ByteBuffer) = buf.getInt()
    override fun allocationSize(value: Int) = 4UL
    override fun write(value: Int, buf: ByteBuffer) { buf.putInt(value) }
}

object FfiConverterLong : FfiConverter<Long, Long> {
    override fun lift(value: Long) = value
    override fun lower(value: Long) = value
    override fun read(buf: ByteBuffer) = buf.getLong()
    override fun allocationSize(value: Long) = 8UL
    override fun write(value: Long, buf: ByteBuffer) { buf.putLong(value) }
}

// Top level: raw UTF-8 in the buffer; nested: i32 length then UTF-8.
object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            // The top-level form has no length prefix; the buffer's own len gives the byte count.
            val bytes = ByteArray(value.len.toInt())
            value.asByteBuffer().get(bytes)
            return bytes.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val bytes = value.toByteArray(Charsets.UTF_8)
        return RustBuffer.alloc(bytes.size.toULong()).also { it.asByteBuffer().put(bytes) }
    }

    override fun read(buf: ByteBuffer): String = ByteArray(buf.getInt()).also { buf.get(it) }.toString(Charsets.UTF_8)
    /**
     * A UTF-16 char never needs more than 3 UTF-8 bytes, so this bounds the size. For example,
     * "héllo" reserves 4 + 5 × 3 = 19 bytes and writes 4 + 6 = 10.
     */
    override fun allocationSize(value: String) = 4UL + value.length.toULong() * 3UL
    override fun write(value: String, buf: ByteBuffer) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The prefix counts UTF-8 bytes, not characters.
        buf.putInt(bytes.size)
        buf.put(bytes)
    }
}

object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray = ByteArray(buf.getInt()).also { buf.get(it) }
    /**
     * For example, a 3-byte array takes 4 + 3 = 7 bytes.
     */
    override fun allocationSize(value: ByteArray) = 4UL + value.size.toULong()
    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

open class FfiConverterOptional<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<T?> {
    /**
     * A tag of 0 means null, and any other tag means a value follows; write always uses 1.
     */
    override fun read(buf: ByteBuffer): T? = if (buf.get().toInt() == 0) null else inner.read(buf)
    /**
     * So null costs one byte, and a present Boolean costs two.
     */
    override fun allocationSize(value: T?): ULong = if (value == null) 1UL else 1UL + inner.allocationSize(value)
    override fun write(value: T?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            inner.write(value, buf)
        }
    }
}

open class FfiConverterSequence<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<List<T>> {
    /**
     * The i32 count comes first, then each element in order; an empty list is just the 4-byte
     * count 0.
     */
    override fun read(buf: ByteBuffer): List<T> = List(buf.getInt()) { inner.read(buf) }
    override fun allocationSize(value: List<T>): ULong = value.fold(4UL) { n, v -> n + inner.allocationSize(v) }
    override fun write(value: List<T>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { inner.write(it, buf) }
    }
}

open class FfiConverterMap<K, V>(private val kc: FfiConverter<K, *>, private val vc: FfiConverter<V, *>) :
    FfiConverterRustBuffer<Map<K, V>> {
    override fun read(buf: ByteBuffer): Map<K, V> {
        val n = buf.getInt()
        // LinkedHashMap keeps the entries in buffer order, and a repeated key keeps the value read
        // last.
        return LinkedHashMap<K, V>(n).apply { repeat(n) { put(kc.read(buf), vc.read(buf)) } }
    }
    override fun allocationSize(value: Map<K, V>): ULong =
        value.entries.fold(4UL) { n, e -> n + kc.allocationSize(e.key) + vc.allocationSize(e.value) }
    override fun write(value: Map<K, V>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { (k, v) -> kc.write(k, buf); vc.write(v, buf) }
    }
}

/**
 * Each named object fixes one nesting. For example, FfiConverterOptionalSequenceByteArray writes a
 * tag byte, then an i32 count, then each array's length and bytes.
 */
object FfiConverterOptionalBoolean : FfiConverterOptional<Boolean>(FfiConverterBoolean)
object FfiConverterOptionalString : FfiConverterOptional<String>(FfiConverterString)
object FfiConverterOptionalULong : FfiConverterOptional<ULong>(FfiConverterULong)
object FfiConverterOptionalUShort : FfiConverterOptional<UShort>(FfiConverterUShort)
object FfiConverterOptionalByteArray : FfiConverterOptional<ByteArray>(FfiConverterByteArray)
object FfiConverterOptionalSequenceByteArray : FfiConverterOptional<List<ByteArray>>(FfiConverterSequenceByteArray)
object FfiConverterOptionalTypeEndpointAddr : FfiConverterOptional<EndpointAddr>(FfiConverterTypeEndpointAddr)
object FfiConverterOptionalTypeIncoming : FfiConverterOptional<Incoming>(FfiConverterTypeIncoming)
object FfiConverterOptionalTypeAccepting : FfiConverterOptional<Accepting>(FfiConverterTypeAccepting)
object FfiConverterOptionalTypePreset : FfiConverterOptional<Preset>(FfiConverterTypePreset)
object FfiConverterOptionalTypeRelayMode : FfiConverterOptional<RelayMode>(FfiConverterTypeRelayMode)
object FfiConverterOptionalTypeRelayMap : FfiConverterOptional<RelayMap>(FfiConverterTypeRelayMap)
object FfiConverterOptionalTypeRelayConfig : FfiConverterOptional<RelayConfig>(FfiConverterTypeRelayConfig)
object FfiConverterOptionalMapByteArrayTypeProtocolCreator :
    FfiConverterOptional<Map<ByteArray, ProtocolCreator>>(FfiConverterMapByteArrayTypeProtocolCreator)
object FfiConverterSequenceByteArray : FfiConverterSequence<ByteArray>(FfiConverterByteArray)
object FfiConverterSequenceString : FfiConverterSequence<String>(FfiConverterString)
object FfiConverterSequenceTypePathSnapshot : FfiConverterSequence<PathSnapshot>(FfiConverterTypePathSnapshot)
object FfiConverterMapStringTypeCounterStats : FfiConverterMap<String, CounterStats>(FfiConverterString, FfiConverterTypeCounterStats)
object FfiConverterMapByteArrayTypeProtocolCreator :
    FfiConverterMap<ByteArray, ProtocolCreator>(FfiConverterByteArray, FfiConverterTypeProtocolCreator)

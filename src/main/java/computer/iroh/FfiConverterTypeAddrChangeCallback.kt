package computer.iroh

import java.nio.ByteBuffer

/** Only Kotlin implementations exist: lower stores one in handleMap, lift takes it out again. */
public object FfiConverterTypeAddrChangeCallback : FfiConverter<AddrChangeCallback, Long> {
    internal val handleMap = UniffiHandleMap<AddrChangeCallback>()

    override fun lower(value: AddrChangeCallback): Long = handleMap.insert(value)

    override fun lift(value: Long): AddrChangeCallback = handleMap.remove(value)

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: AddrChangeCallback) = 8UL

    override fun write(value: AddrChangeCallback, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

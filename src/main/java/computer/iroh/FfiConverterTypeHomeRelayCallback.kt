package computer.iroh

import java.nio.ByteBuffer

/** Only Kotlin implementations exist: lower stores one in handleMap, lift takes it out again. */
public object FfiConverterTypeHomeRelayCallback : FfiConverter<HomeRelayCallback, Long> {
    internal val handleMap = UniffiHandleMap<HomeRelayCallback>()

    override fun lower(value: HomeRelayCallback): Long = handleMap.insert(value)

    override fun lift(value: Long): HomeRelayCallback = handleMap.remove(value)

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: HomeRelayCallback) = 8UL

    override fun write(value: HomeRelayCallback, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

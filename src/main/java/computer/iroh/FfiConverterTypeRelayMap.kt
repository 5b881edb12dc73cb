/*
 * Converts RelayMap objects to Long handles and back, reading and writing each as one long through
 * the buffer.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypeRelayMap: FfiConverter<RelayMap, Long> {
    override fun lower(value: RelayMap): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): RelayMap {
        return RelayMap(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): RelayMap {
        return lift(buf.getLong())
    }

    /**
     * Matches the single putLong in write, which is 8 bytes.
     */
    override fun allocationSize(value: RelayMap) = 8UL

    override fun write(value: RelayMap, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

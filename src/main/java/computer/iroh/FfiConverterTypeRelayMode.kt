/*
 * Passes RelayMode objects as Long handles. lift wraps a handle in a new RelayMode, and lower
 * sends the one from uniffiCloneHandle.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypeRelayMode: FfiConverter<RelayMode, Long> {
    override fun lower(value: RelayMode): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): RelayMode {
        return RelayMode(UniffiWithHandle, value)
    }

    /**
     * Reads 8 bytes at the buffer position.
     */
    override fun read(buf: ByteBuffer): RelayMode {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: RelayMode) = 8UL

    override fun write(value: RelayMode, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

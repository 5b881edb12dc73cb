/*
 * Moves Connecting objects across the boundary as a Long handle: lower and lift convert directly,
 * while write and read store that handle as one Long inside a ByteBuffer.
 */
package computer.iroh

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeConnecting: FfiConverter<Connecting, Long> {
    override fun lower(value: Connecting): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Connecting {
        return Connecting(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Connecting {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Connecting) = 8UL

    override fun write(value: Connecting, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

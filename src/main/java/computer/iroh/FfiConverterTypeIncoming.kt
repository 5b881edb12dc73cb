/*
 * Sends an Incoming across as an 8-byte handle. lower gives away a clone while keeping the
 * original, and lift builds a new Incoming that owns the handle.
 */
package computer.iroh

import java.nio.ByteBuffer

/** The object crosses as one cloned handle. */
public object FfiConverterTypeIncoming : FfiConverter<Incoming, Long> {
    override fun lower(value: Incoming): Long = value.uniffiCloneHandle()

    override fun lift(value: Long) = Incoming(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: Incoming) = 8UL

    override fun write(value: Incoming, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

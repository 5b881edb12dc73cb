/*
 * Passes an Accepting as one 8-byte handle. lower sends a clone, so the object keeps its own
 * handle, and lift wraps a received handle in a new owner.
 */
package computer.iroh

import java.nio.ByteBuffer

/** The object crosses as one cloned handle. */
public object FfiConverterTypeAccepting : FfiConverter<Accepting, Long> {
    override fun lower(value: Accepting): Long = value.uniffiCloneHandle()

    override fun lift(value: Long) = Accepting(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: Accepting) = 8UL

    override fun write(value: Accepting, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

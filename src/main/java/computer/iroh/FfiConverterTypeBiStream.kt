/*
 * Moves a BiStream as a single 8-byte handle. lower hands over a clone the object does not lose,
 * and lift makes a new BiStream owning the received handle.
 */
package computer.iroh

import java.nio.ByteBuffer

/** The object crosses as one cloned handle. */
public object FfiConverterTypeBiStream : FfiConverter<BiStream, Long> {
    override fun lower(value: BiStream): Long = value.uniffiCloneHandle()

    override fun lift(value: Long) = BiStream(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: BiStream) = 8UL

    override fun write(value: BiStream, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

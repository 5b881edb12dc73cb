/*
 * Converts RecvStream objects to Long handles and back without a handle map, since every value is
 * wrapped in a RecvStream directly.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypeRecvStream: FfiConverter<RecvStream, Long> {
    override fun lower(value: RecvStream): Long {
        // Sends the handle from uniffiCloneHandle instead of the object.
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): RecvStream {
        return RecvStream(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): RecvStream {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: RecvStream) = 8UL

    override fun write(value: RecvStream, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

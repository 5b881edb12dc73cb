/*
 * Maps SendStream objects to and from 64-bit handles; read and write reuse lift and lower, so the
 * buffer form is just the handle.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypeSendStream: FfiConverter<SendStream, Long> {
    override fun lower(`value`: SendStream): Long {
        return `value`.uniffiCloneHandle()
    }

    override fun lift(`value`: Long): SendStream {
        return SendStream(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): SendStream {
        return lift(buf.getLong())
    }

    /**
     * Fixed at 8 bytes, matching the putLong in write.
     */
    override fun allocationSize(`value`: SendStream) = 8UL

    override fun write(`value`: SendStream, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

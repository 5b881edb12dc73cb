/*
 * Maps Signature objects to and from 64-bit handles; the buffer form is that handle written as one
 * long, so read and write simply wrap lift and lower.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypeSignature: FfiConverter<Signature, Long> {
    override fun lower(`value`: Signature): Long {
        return `value`.uniffiCloneHandle()
    }

    override fun lift(`value`: Long): Signature {
        return Signature(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Signature {
        return lift(buf.getLong())
    }

    override fun allocationSize(`value`: Signature) = 8UL

    override fun write(`value`: Signature, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

/*
 * Encodes Side values as 4-byte ints counting from 1.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypeSide: FfiConverterRustBuffer<Side> {
    override fun read(buf: ByteBuffer) = try {
        // Undoes write's ordinal + 1; an int of 0 or one past the last value falls outside the
        // array and becomes a RuntimeException.
        Side.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(`value`: Side) = 4UL

    override fun write(`value`: Side, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}

/*
 * Carries unsigned 64-bit values as signed Longs with the same bits, taking 8 bytes in a buffer.
 */
package computer.iroh

import java.nio.ByteBuffer

/**
 * @suppress
 */
object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong {
        return value.toULong()
    }

    override fun read(buf: ByteBuffer): ULong {
        return lift(buf.getLong())
    }

    override fun lower(value: ULong): Long {
        // Reinterprets the bits, so ULong.MAX_VALUE lowers to -1.
        return value.toLong()
    }

    override fun allocationSize(value: ULong): ULong = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}

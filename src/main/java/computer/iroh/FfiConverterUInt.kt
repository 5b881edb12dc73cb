/*
 * Carries unsigned 32-bit values as signed Ints with the same bits, 4 bytes each in a buffer.
 */
package computer.iroh

import java.nio.ByteBuffer

/**
 * @suppress
 */
object FfiConverterUInt: FfiConverter<UInt, Int> {
    override fun lift(value: Int): UInt {
        // Keeps the bits, so Int -1 lifts to 4294967295.
        return value.toUInt()
    }

    override fun read(buf: ByteBuffer): UInt {
        return lift(buf.getInt())
    }

    override fun lower(value: UInt): Int {
        return value.toInt()
    }

    override fun allocationSize(value: UInt): ULong = 4u

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}

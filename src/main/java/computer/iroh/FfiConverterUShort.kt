/*
 * Carries unsigned 16-bit values as signed Shorts with the same bits, 2 bytes each in a buffer.
 */
package computer.iroh

import java.nio.ByteBuffer

/**
 * @suppress
 */
object FfiConverterUShort: FfiConverter<UShort, Short> {
    override fun lift(value: Short): UShort {
        // Keeps the bits, so Short -1 lifts to 65535.
        return value.toUShort()
    }

    override fun read(buf: ByteBuffer): UShort {
        return lift(buf.getShort())
    }

    override fun lower(value: UShort): Short {
        return value.toShort()
    }

    override fun allocationSize(value: UShort): ULong = 2U

    override fun write(value: UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }
}

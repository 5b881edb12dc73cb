/*
 * Converts WatchHandle objects to and from a 64-bit handle; in a buffer that handle takes one
 * 8-byte long, written by write through lower and read back by read through lift.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypeWatchHandle: FfiConverter<WatchHandle, Long> {
    override fun lower(`value`: WatchHandle): Long {
        return `value`.uniffiCloneHandle()
    }

    override fun lift(`value`: Long): WatchHandle {
        return WatchHandle(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): WatchHandle {
        return lift(buf.getLong())
    }

    override fun allocationSize(`value`: WatchHandle) = 8UL

    override fun write(`value`: WatchHandle, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

/*
 * Maps ServicesClient objects to and from 64-bit handles; read and write go through lift and
 * lower, so a buffer holds only the handle as a long.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypeServicesClient: FfiConverter<ServicesClient, Long> {
    override fun lower(`value`: ServicesClient): Long {
        return `value`.uniffiCloneHandle()
    }

    override fun lift(`value`: Long): ServicesClient {
        return ServicesClient(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): ServicesClient {
        return lift(buf.getLong())
    }

    /**
     * Always 8 bytes, the size of one long.
     */
    override fun allocationSize(`value`: ServicesClient) = 8UL

    override fun write(`value`: ServicesClient, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

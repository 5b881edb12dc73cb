/*
 * Converts an EndpointAddr to a Long through uniffiCloneHandle, and builds a new EndpointAddr from
 * a Long with the UniffiWithHandle marker.
 */
package computer.iroh

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeEndpointAddr: FfiConverter<EndpointAddr, Long> {
    override fun lower(value: EndpointAddr): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): EndpointAddr {
        return EndpointAddr(UniffiWithHandle, value)
    }

    /**
     * Consumes exactly eight bytes, matching the putLong in write.
     */
    override fun read(buf: ByteBuffer): EndpointAddr {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: EndpointAddr) = 8UL

    override fun write(value: EndpointAddr, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

/*
 * Maps an EndpointBuilder to and from a Long handle; buffer reads and writes reuse lift and lower,
 * so both paths treat the handle the same way.
 */
package computer.iroh

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeEndpointBuilder: FfiConverter<EndpointBuilder, Long> {
    override fun lower(value: EndpointBuilder): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): EndpointBuilder {
        return EndpointBuilder(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): EndpointBuilder {
        return lift(buf.getLong())
    }

    /**
     * Fixed size, because every value is written as one Long.
     */
    override fun allocationSize(value: EndpointBuilder) = 8UL

    override fun write(value: EndpointBuilder, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

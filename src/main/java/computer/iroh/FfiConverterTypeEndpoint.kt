/*
 * Carries an Endpoint across the boundary as a Long handle; write and read put that handle into
 * and take it out of a ByteBuffer.
 */
package computer.iroh

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeEndpoint: FfiConverter<Endpoint, Long> {
    override fun lower(value: Endpoint): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Endpoint {
        return Endpoint(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Endpoint {
        return lift(buf.getLong())
    }

    /**
     * Eight bytes, one Long.
     */
    override fun allocationSize(value: Endpoint) = 8UL

    override fun write(value: Endpoint, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

/*
 * Carries an EndpointId as one 8-byte handle. lower passes a clone, so the original stays usable,
 * and lift wraps an incoming handle in a new EndpointId that owns it.
 */
package computer.iroh

import java.nio.ByteBuffer

/** The object crosses as one cloned handle. */
public object FfiConverterTypeEndpointId : FfiConverter<EndpointId, Long> {
    override fun lower(value: EndpointId): Long = value.uniffiCloneHandle()

    override fun lift(value: Long) = EndpointId(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: EndpointId) = 8UL

    override fun write(value: EndpointId, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

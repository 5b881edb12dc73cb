/*
 * Converts ProtocolCreator values to and from Long handles, and writes each one as a single 8-byte
 * long.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypeProtocolCreator: FfiConverter<ProtocolCreator, Long> {
    /**
     * Holds Kotlin-side implementations so that lower can hand out a handle for them.
     */
    internal val handleMap = UniffiHandleMap<ProtocolCreator>()

    override fun lower(value: ProtocolCreator): Long {
        // A ProtocolCreatorImpl already has a handle of its own, while any other implementation
        // must be inserted into handleMap.
        if (value is ProtocolCreatorImpl) {
            return value.uniffiCloneHandle()
        } else {
            return handleMap.insert(value)
        }
    }

    override fun lift(value: Long): ProtocolCreator {
        if ((value and 1.toLong()) == 0.toLong()) {
            return ProtocolCreatorImpl(UniffiWithHandle, value)
        } else {
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): ProtocolCreator {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: ProtocolCreator) = 8UL

    override fun write(value: ProtocolCreator, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

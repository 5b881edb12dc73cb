/*
 * Moves ProtocolHandler values across the boundary as Long handles. Each is written or read as one
 * long, so allocationSize is a fixed 8.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypeProtocolHandler: FfiConverter<ProtocolHandler, Long> {
    internal val handleMap = UniffiHandleMap<ProtocolHandler>()

    override fun lower(value: ProtocolHandler): Long {
        if (value is ProtocolHandlerImpl) {
            return value.uniffiCloneHandle()
        } else {
            return handleMap.insert(value)
        }
    }

    override fun lift(value: Long): ProtocolHandler {
        // A clear low bit means a handle for ProtocolHandlerImpl, and a set low bit means a key
        // into handleMap, fetched with remove.
        if ((value and 1.toLong()) == 0.toLong()) {
            return ProtocolHandlerImpl(UniffiWithHandle, value)
        } else {
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): ProtocolHandler {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: ProtocolHandler) = 8UL

    override fun write(value: ProtocolHandler, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

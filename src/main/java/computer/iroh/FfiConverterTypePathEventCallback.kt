/*
 * Turns PathEventCallback objects into Long handles and back; the buffered form is the eight-byte
 * handle written by lower.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypePathEventCallback : FfiConverter<PathEventCallback, Long> {
    internal val handleMap = UniffiHandleMap<PathEventCallback>()

    override fun lower(value: PathEventCallback): Long {
        // An Impl reuses a clone of its handle; any other implementation is inserted into
        // handleMap to get one.
        if (value is PathEventCallbackImpl) {
            return value.uniffiCloneHandle()
        }
        val handle = handleMap.insert(value)
        return handle
    }

    override fun lift(value: Long): PathEventCallback {
        // Clear low bit: wrap in a new Impl. Set low bit: remove the registered object from
        // handleMap and return it.
        return if ((1L and value) == 0L) {
            PathEventCallbackImpl(UniffiWithHandle, value)
        } else {
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): PathEventCallback {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: PathEventCallback) = 8UL

    override fun write(value: PathEventCallback, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

/*
 * Maps NetworkChangeCallback objects to Long handles and back, using eight bytes when buffered.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypeNetworkChangeCallback : FfiConverter<NetworkChangeCallback, Long> {
    internal val handleMap = UniffiHandleMap<NetworkChangeCallback>()

    override fun lower(value: NetworkChangeCallback): Long {
        // An Impl already owns a handle, so a clone of it is returned instead of registering the
        // object in handleMap.
        if (value is NetworkChangeCallbackImpl) {
            return value.uniffiCloneHandle()
        }
        val handle = handleMap.insert(value)
        return handle
    }

    override fun lift(value: Long): NetworkChangeCallback {
        // Even values are wrapped in a new Impl; odd ones are removed from handleMap and returned.
        return if ((1L and value) == 0L) {
            NetworkChangeCallbackImpl(UniffiWithHandle, value)
        } else {
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): NetworkChangeCallback {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: NetworkChangeCallback) = 8UL

    override fun write(value: NetworkChangeCallback, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

/*
 * Turns PathChangeCallback objects into Long handles and back; read and write go through lift and
 * lower with eight bytes each.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypePathChangeCallback : FfiConverter<PathChangeCallback, Long> {
    internal val handleMap = UniffiHandleMap<PathChangeCallback>()

    override fun lower(value: PathChangeCallback): Long {
        // An existing Impl hands out a clone of its own handle, and any other object gets a fresh
        // handleMap entry.
        if (value is PathChangeCallbackImpl) {
            return value.uniffiCloneHandle()
        }
        val handle = handleMap.insert(value)
        return handle
    }

    override fun lift(value: Long): PathChangeCallback {
        // The low bit picks the source: 0 wraps the value in a new Impl, 1 takes the object out of
        // handleMap.
        return if ((1L and value) == 0L) {
            PathChangeCallbackImpl(UniffiWithHandle, value)
        } else {
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): PathChangeCallback {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: PathChangeCallback) = 8UL

    override fun write(value: PathChangeCallback, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

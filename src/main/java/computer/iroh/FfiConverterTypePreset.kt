/*
 * Passes Preset objects across the boundary as 64-bit handles, and uses the low bit to tell native
 * objects apart from Kotlin implementations.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypePreset: FfiConverter<Preset, Long> {
    internal val handleMap = UniffiHandleMap<Preset>()

    override fun lower(value: Preset): Long {
        if (value is PresetImpl) {
            return value.uniffiCloneHandle()
        } else {
            return handleMap.insert(value)
        }
    }

    override fun lift(value: Long): Preset {
        // An even value wraps a native handle in PresetImpl, and an odd value is taken back out of
        // handleMap.
        if ((value and 1.toLong()) == 0.toLong()) {
            return PresetImpl(UniffiWithHandle, value)
        } else {
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): Preset {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Preset) = 8UL

    override fun write(value: Preset, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

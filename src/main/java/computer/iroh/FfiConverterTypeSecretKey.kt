/*
 * Passes SecretKey objects across the boundary only as Long handles, so only a single 8-byte long
 * goes into the buffer here.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypeSecretKey: FfiConverter<SecretKey, Long> {
    override fun lower(value: SecretKey): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): SecretKey {
        return SecretKey(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): SecretKey {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: SecretKey) = 8UL

    override fun write(value: SecretKey, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

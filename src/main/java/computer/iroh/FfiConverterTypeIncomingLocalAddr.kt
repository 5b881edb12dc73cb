/*
 * Serialises IncomingLocalAddr with a tag-then-field layout. Ip and Custom carry an optional
 * string, while Relay's URL is required.
 */
package computer.iroh

import java.nio.ByteBuffer

/** An i32 tag (1 Ip, 2 Relay, 3 Custom), then the variant's field. */
public object FfiConverterTypeIncomingLocalAddr : FfiConverterRustBuffer<IncomingLocalAddr> {
    override fun read(buf: ByteBuffer): IncomingLocalAddr = when (buf.getInt()) {
        // Ip with no address is the tag plus one zero byte, 5 bytes in all.
        1 -> IncomingLocalAddr.Ip(FfiConverterOptionalString.read(buf))
        2 -> IncomingLocalAddr.Relay(FfiConverterString.read(buf))
        3 -> IncomingLocalAddr.Custom(FfiConverterOptionalString.read(buf))
        else -> throw RuntimeException("invalid enum value, something is very wrong!!")
    }

    override fun allocationSize(value: IncomingLocalAddr) = 4UL + when (value) {
        is IncomingLocalAddr.Ip -> FfiConverterOptionalString.allocationSize(value.addr)
        is IncomingLocalAddr.Relay -> FfiConverterString.allocationSize(value.url)
        is IncomingLocalAddr.Custom -> FfiConverterOptionalString.allocationSize(value.description)
    }

    /**
     * The tag numbers written here must match the ones read accepts, or lifting throws.
     */
    override fun write(value: IncomingLocalAddr, buf: ByteBuffer) {
        when (value) {
            is IncomingLocalAddr.Ip -> { buf.putInt(1); FfiConverterOptionalString.write(value.addr, buf) }
            is IncomingLocalAddr.Relay -> { buf.putInt(2); FfiConverterString.write(value.url, buf) }
            is IncomingLocalAddr.Custom -> { buf.putInt(3); FfiConverterOptionalString.write(value.description, buf) }
        }
    }
}

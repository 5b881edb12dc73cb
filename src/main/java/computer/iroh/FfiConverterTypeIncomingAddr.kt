/*
 * Serialises the IncomingAddr variants into a buffer: an i32 tag picks the variant and its fields
 * follow. read takes the fields back in the order write puts them.
 */
package computer.iroh

import java.nio.ByteBuffer

/** An i32 tag (1 Ip, 2 Relay, 3 Custom), then the variant's fields. */
public object FfiConverterTypeIncomingAddr : FfiConverterRustBuffer<IncomingAddr> {
    /**
     * A tag outside 1 to 3 throws, because no variant can be built from it.
     */
    override fun read(buf: ByteBuffer): IncomingAddr = when (buf.getInt()) {
        1 -> IncomingAddr.Ip(FfiConverterString.read(buf))
        2 -> IncomingAddr.Relay(FfiConverterString.read(buf), FfiConverterTypeEndpointId.read(buf))
        3 -> IncomingAddr.Custom(FfiConverterString.read(buf))
        else -> throw RuntimeException("invalid enum value, something is very wrong!!")
    }

    override fun allocationSize(value: IncomingAddr) = 4UL + when (value) {
        is IncomingAddr.Ip -> FfiConverterString.allocationSize(value.addr)
        is IncomingAddr.Relay -> FfiConverterString.allocationSize(value.url) + FfiConverterTypeEndpointId.allocationSize(value.endpointId)
        is IncomingAddr.Custom -> FfiConverterString.allocationSize(value.description)
    }

    override fun write(value: IncomingAddr, buf: ByteBuffer) {
        when (value) {
            is IncomingAddr.Ip -> { buf.putInt(1); FfiConverterString.write(value.addr, buf) }
            is IncomingAddr.Relay -> {
                buf.putInt(2)
                FfiConverterString.write(value.url, buf)
                // The endpoint id goes after the URL as an 8-byte cloned handle.
                FfiConverterTypeEndpointId.write(value.endpointId, buf)
            }
            is IncomingAddr.Custom -> { buf.putInt(3); FfiConverterString.write(value.description, buf) }
        }
    }
}

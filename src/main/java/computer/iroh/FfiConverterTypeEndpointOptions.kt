/*
 * Serialises EndpointOptions into one buffer as six optional fields, each a presence byte followed
 * by the value when present. read must take the fields in exactly the order write puts them, and
 * allocationSize sums the same six parts. Reordering any one of the three without the others
 * breaks the layout, and liftFromRustBuffer then fails on leftover bytes.
 */
package computer.iroh

import java.nio.ByteBuffer

/** Fields in declaration order: preset, bindAddr, secretKey, alpns, relayMode, protocols. */
public object FfiConverterTypeEndpointOptions : FfiConverterRustBuffer<EndpointOptions> {
    override fun read(buf: ByteBuffer) = EndpointOptions(
        FfiConverterOptionalTypePreset.read(buf),
        FfiConverterOptionalString.read(buf),
        FfiConverterOptionalByteArray.read(buf),
        FfiConverterOptionalSequenceByteArray.read(buf),
        FfiConverterOptionalTypeRelayMode.read(buf),
        FfiConverterOptionalMapByteArrayTypeProtocolCreator.read(buf),
    )

    override fun allocationSize(value: EndpointOptions) =
        FfiConverterOptionalTypePreset.allocationSize(value.preset) +
            FfiConverterOptionalString.allocationSize(value.bindAddr) +
            FfiConverterOptionalByteArray.allocationSize(value.secretKey) +
            FfiConverterOptionalSequenceByteArray.allocationSize(value.alpns) +
            FfiConverterOptionalTypeRelayMode.allocationSize(value.relayMode) +
            FfiConverterOptionalMapByteArrayTypeProtocolCreator.allocationSize(value.protocols)

    override fun write(value: EndpointOptions, buf: ByteBuffer) {
        // With every option null, the record is six zero bytes, which matches allocationSize's
        // total of 6.
        FfiConverterOptionalTypePreset.write(value.preset, buf)
        FfiConverterOptionalString.write(value.bindAddr, buf)
        FfiConverterOptionalByteArray.write(value.secretKey, buf)
        FfiConverterOptionalSequenceByteArray.write(value.alpns, buf)
        FfiConverterOptionalTypeRelayMode.write(value.relayMode, buf)
        FfiConverterOptionalMapByteArrayTypeProtocolCreator.write(value.protocols, buf)
    }
}

/*
 * Encodes a DiagnosticsSummary as eight fields in a fixed order: an endpoint id string, a list of
 * direct address strings, two version strings, a Boolean and three optional Booleans. Each field
 * is handled by its own converter, and read, write and allocationSize must walk the fields in the
 * same sequence for the bytes to line up.
 */
package computer.iroh

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeDiagnosticsSummary: FfiConverterRustBuffer<DiagnosticsSummary> {
    override fun read(buf: ByteBuffer): DiagnosticsSummary {
        // No field carries a tag, so reading out of write's order would hand one field's bytes to
        // another converter, for example treating part of the endpoint id as the list of
        // addresses.
        return DiagnosticsSummary(
            endpointId = FfiConverterString.read(buf),
            directAddrs = FfiConverterSequenceString.read(buf),
            irohVersion = FfiConverterString.read(buf),
            irohServicesVersion = FfiConverterString.read(buf),
            hasNetReport = FfiConverterBoolean.read(buf),
            upnp = FfiConverterOptionalBoolean.read(buf),
            pcp = FfiConverterOptionalBoolean.read(buf),
            natPmp = FfiConverterOptionalBoolean.read(buf),
        )
    }

    override fun allocationSize(value: DiagnosticsSummary) = (
            FfiConverterString.allocationSize(value.endpointId) +
            FfiConverterSequenceString.allocationSize(value.directAddrs) +
            FfiConverterString.allocationSize(value.irohVersion) +
            FfiConverterString.allocationSize(value.irohServicesVersion) +
            FfiConverterBoolean.allocationSize(value.hasNetReport) +
            FfiConverterOptionalBoolean.allocationSize(value.upnp) +
            FfiConverterOptionalBoolean.allocationSize(value.pcp) +
            FfiConverterOptionalBoolean.allocationSize(value.natPmp)
    )

    override fun write(value: DiagnosticsSummary, buf: ByteBuffer) {
        FfiConverterString.write(value.endpointId, buf)
        FfiConverterSequenceString.write(value.directAddrs, buf)
        FfiConverterString.write(value.irohVersion, buf)
        FfiConverterString.write(value.irohServicesVersion, buf)
        FfiConverterBoolean.write(value.hasNetReport, buf)
        FfiConverterOptionalBoolean.write(value.upnp, buf)
        FfiConverterOptionalBoolean.write(value.pcp, buf)
        FfiConverterOptionalBoolean.write(value.natPmp, buf)
    }
}

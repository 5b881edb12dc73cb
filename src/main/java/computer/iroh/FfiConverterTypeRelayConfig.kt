/*
 * Encodes a relay server's configuration as url, optional quicPort and optional authToken, in that
 * order in read, allocationSize and write.
 */
package computer.iroh

import java.nio.ByteBuffer

/**
 * Configuration for a single relay server.
 */

public object FfiConverterTypeRelayConfig: FfiConverterRustBuffer<RelayConfig> {
    /**
     * Fields are read by position, so this order must match write below or values land in the
     * wrong constructor slot.
     */
    override fun read(buf: ByteBuffer): RelayConfig {
        return RelayConfig(
            FfiConverterString.read(buf),
            FfiConverterOptionalUShort.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: RelayConfig): ULong = (
            FfiConverterString.allocationSize(value.`url`) +
            FfiConverterOptionalUShort.allocationSize(value.`quicPort`) +
            FfiConverterOptionalString.allocationSize(value.`authToken`)
    )

    override fun write(value: RelayConfig, buf: ByteBuffer) {
            FfiConverterString.write(value.`url`, buf)
            FfiConverterOptionalUShort.write(value.`quicPort`, buf)
            FfiConverterOptionalString.write(value.`authToken`, buf)
    }
}

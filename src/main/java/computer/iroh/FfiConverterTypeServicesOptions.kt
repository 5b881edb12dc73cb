/*
 * Serializes ServicesOptions field by field into a shared buffer, using one optional-value
 * converter per field. The buffer carries no field names, so read, write and allocationSize must
 * all visit the five fields in the same order: apiSecret, apiSecretFromEnv, sshKeyPem, name,
 * metricsIntervalMs.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypeServicesOptions: FfiConverterRustBuffer<ServicesOptions> {
    override fun read(buf: ByteBuffer): ServicesOptions {
        return ServicesOptions(
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalULong.read(buf),
        )
    }

    /**
     * Adds the sizes that each field's converter reports, in the same order that write uses.
     */
    override fun allocationSize(`value`: ServicesOptions): ULong {
        return FfiConverterOptionalString.allocationSize(`value`.`apiSecret`) +
            FfiConverterOptionalBoolean.allocationSize(`value`.`apiSecretFromEnv`) +
            FfiConverterOptionalString.allocationSize(`value`.`sshKeyPem`) +
            FfiConverterOptionalString.allocationSize(`value`.`name`) +
            FfiConverterOptionalULong.allocationSize(`value`.`metricsIntervalMs`)
    }

    override fun write(`value`: ServicesOptions, buf: ByteBuffer) {
        FfiConverterOptionalString.write(`value`.`apiSecret`, buf)
        FfiConverterOptionalBoolean.write(`value`.`apiSecretFromEnv`, buf)
        FfiConverterOptionalString.write(`value`.`sshKeyPem`, buf)
        FfiConverterOptionalString.write(`value`.`name`, buf)
        FfiConverterOptionalULong.write(`value`.`metricsIntervalMs`, buf)
    }
}

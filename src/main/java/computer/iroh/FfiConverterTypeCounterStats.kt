/*
 * Encodes a CounterStats record as a UInt value followed by a String description, reading and
 * writing them in that order.
 */
package computer.iroh

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeCounterStats: FfiConverterRustBuffer<CounterStats> {
    override fun read(buf: ByteBuffer): CounterStats {
        return CounterStats(
            value = FfiConverterUInt.read(buf),
            description = FfiConverterString.read(buf),
        )
    }

    /**
     * Sums the two fields' sizes, which must cover all that write puts in the buffer.
     */
    override fun allocationSize(value: CounterStats) = (
            FfiConverterUInt.allocationSize(value.value) +
            FfiConverterString.allocationSize(value.description)
    )

    override fun write(value: CounterStats, buf: ByteBuffer) {
        FfiConverterUInt.write(value.`value`, buf)
        FfiConverterString.write(value.`description`, buf)
    }
}

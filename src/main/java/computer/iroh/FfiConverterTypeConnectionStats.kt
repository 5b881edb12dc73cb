/*
 * Encodes a ConnectionStats record as six Long fields placed one after another in a ByteBuffer,
 * with no tag or prefix; read, write and allocationSize all follow one field order.
 */
package computer.iroh

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeConnectionStats: FfiConverterRustBuffer<ConnectionStats> {
    override fun read(buf: ByteBuffer): ConnectionStats {
        // Reads must follow write's order exactly, since nothing in the buffer says which field a
        // value belongs to; swapping two lines would silently mix up the counters.
        return ConnectionStats(
            udpTxDatagrams = FfiConverterLong.read(buf),
            udpTxBytes = FfiConverterLong.read(buf),
            udpRxDatagrams = FfiConverterLong.read(buf),
            udpRxBytes = FfiConverterLong.read(buf),
            lostPackets = FfiConverterLong.read(buf),
            lostBytes = FfiConverterLong.read(buf),
        )
    }

    /**
     * Totals every field's size so the buffer can be sized before write runs.
     */
    override fun allocationSize(value: ConnectionStats) = (
            FfiConverterLong.allocationSize(value.udpTxDatagrams) +
            FfiConverterLong.allocationSize(value.udpTxBytes) +
            FfiConverterLong.allocationSize(value.udpRxDatagrams) +
            FfiConverterLong.allocationSize(value.udpRxBytes) +
            FfiConverterLong.allocationSize(value.lostPackets) +
            FfiConverterLong.allocationSize(value.lostBytes)
    )

    override fun write(value: ConnectionStats, buf: ByteBuffer) {
        FfiConverterLong.write(value.udpTxDatagrams, buf)
        FfiConverterLong.write(value.udpTxBytes, buf)
        FfiConverterLong.write(value.udpRxDatagrams, buf)
        FfiConverterLong.write(value.udpRxBytes, buf)
        FfiConverterLong.write(value.lostPackets, buf)
        FfiConverterLong.write(value.lostBytes, buf)
    }
}

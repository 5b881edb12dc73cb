/*
 * Serializes a path statistics record field by field into a shared byte buffer and rebuilds it the
 * same way. read, allocationSize and write each walk the ten fields in one fixed order: nine ULong
 * counters, then the UInt currentMtu.
 */
package computer.iroh

import java.nio.ByteBuffer

/**
 * Path-level counters and timing
 */

public object FfiConverterTypePathStatsRecord: FfiConverterRustBuffer<PathStatsRecord> {
    /**
     * Arguments are positional, so each read must stay in the order write emits them; swapping two
     * ULong reads would silently exchange values such as udpTxBytes and udpRxBytes.
     */
    override fun read(buf: ByteBuffer): PathStatsRecord {
        return PathStatsRecord(
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * The total is the sum of each field's own size, so callers can size a buffer before write
     * fills it.
     */
    override fun allocationSize(value: PathStatsRecord): ULong = (
            FfiConverterULong.allocationSize(value.`rttMs`) +
            FfiConverterULong.allocationSize(value.`udpTxDatagrams`) +
            FfiConverterULong.allocationSize(value.`udpTxBytes`) +
            FfiConverterULong.allocationSize(value.`udpRxDatagrams`) +
            FfiConverterULong.allocationSize(value.`udpRxBytes`) +
            FfiConverterULong.allocationSize(value.`cwnd`) +
            FfiConverterULong.allocationSize(value.`congestionEvents`) +
            FfiConverterULong.allocationSize(value.`lostPackets`) +
            FfiConverterULong.allocationSize(value.`lostBytes`) +
            FfiConverterUInt.allocationSize(value.`currentMtu`)
    )

    override fun write(value: PathStatsRecord, buf: ByteBuffer) {
            FfiConverterULong.write(value.`rttMs`, buf)
            FfiConverterULong.write(value.`udpTxDatagrams`, buf)
            FfiConverterULong.write(value.`udpTxBytes`, buf)
            FfiConverterULong.write(value.`udpRxDatagrams`, buf)
            FfiConverterULong.write(value.`udpRxBytes`, buf)
            FfiConverterULong.write(value.`cwnd`, buf)
            FfiConverterULong.write(value.`congestionEvents`, buf)
            FfiConverterULong.write(value.`lostPackets`, buf)
            FfiConverterULong.write(value.`lostBytes`, buf)
            // currentMtu is the last field and the only UInt, so it must also come last in read.
            FfiConverterUInt.write(value.`currentMtu`, buf)
    }
}

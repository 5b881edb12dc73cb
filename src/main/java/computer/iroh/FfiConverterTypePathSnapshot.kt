/*
 * Serializes PathSnapshot as its seven fields back to back with no tag or length prefix, in the
 * order id, isSelected, remoteAddr, isIp, isRelay, rttMs, stats. read, write and allocationSize
 * must keep that order and field set in step.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypePathSnapshot : FfiConverterRustBuffer<PathSnapshot> {
    override fun read(buf: ByteBuffer): PathSnapshot {
        // Arguments are read positionally, so the constructor's parameter order must match the
        // write order below.
        return PathSnapshot(
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterTypePathStatsRecord.read(buf),
        )
    }

    /**
     * The size is the plain sum of each field's encoded size, with nothing added for a header.
     */
    override fun allocationSize(value: PathSnapshot) = (
        FfiConverterString.allocationSize(value.id)
        + FfiConverterBoolean.allocationSize(value.isSelected)
        + FfiConverterString.allocationSize(value.remoteAddr)
        + FfiConverterBoolean.allocationSize(value.isIp)
        + FfiConverterBoolean.allocationSize(value.isRelay)
        + FfiConverterULong.allocationSize(value.rttMs)
        + FfiConverterTypePathStatsRecord.allocationSize(value.stats)
    )

    override fun write(value: PathSnapshot, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterBoolean.write(value.isSelected, buf)
        FfiConverterString.write(value.remoteAddr, buf)
        FfiConverterBoolean.write(value.isIp, buf)
        FfiConverterBoolean.write(value.isRelay, buf)
        FfiConverterULong.write(value.rttMs, buf)
        FfiConverterTypePathStatsRecord.write(value.stats, buf)
    }
}

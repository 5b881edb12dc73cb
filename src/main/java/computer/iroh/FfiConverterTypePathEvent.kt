package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypePathEvent : FfiConverterRustBuffer<PathEvent> {
    override fun read(buf: ByteBuffer): PathEvent {
        // A 4-byte Int tag picks the variant. Its fields follow in the order write puts them.
        // Nothing marks where a field ends, so reordering one side shifts every later value.
        return when(buf.getInt()) {
            1 -> PathEvent.Opened(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
            )
            // Closed is the only variant that carries a stats record, read after the three
            // strings.
            2 -> PathEvent.Closed(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterTypePathStatsRecord.read(buf),
            )
            // Selected has the same layout as Opened; only the tag tells them apart.
            3 -> PathEvent.Selected(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
            )
            // Lagged has no strings, only the missed count.
            4 -> PathEvent.Lagged(
                FfiConverterULong.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Each branch must match exactly the bytes write emits for that variant, or the buffer is
     * sized wrong.
     */
    override fun allocationSize(value: PathEvent) = when(value) {
        is PathEvent.Opened -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.id)
                + FfiConverterString.allocationSize(value.remoteAddr)
                + FfiConverterString.allocationSize(value.localAddr)
            )
        }
        is PathEvent.Closed -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.id)
                + FfiConverterString.allocationSize(value.remoteAddr)
                + FfiConverterString.allocationSize(value.localAddr)
                + FfiConverterTypePathStatsRecord.allocationSize(value.lastStats)
            )
        }
        is PathEvent.Selected -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.id)
                + FfiConverterString.allocationSize(value.remoteAddr)
                + FfiConverterString.allocationSize(value.localAddr)
            )
        }
        is PathEvent.Lagged -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterULong.allocationSize(value.missed)
            )
        }
    }

    /**
     * The tags must stay in step with read: 1 Opened, 2 Closed, 3 Selected, 4 Lagged. Each branch
     * ends in Unit so they share one result type.
     */
    override fun write(value: PathEvent, buf: ByteBuffer) {
        when(value) {
            is PathEvent.Opened -> {
                buf.putInt(1)
                FfiConverterString.write(value.id, buf)
                FfiConverterString.write(value.remoteAddr, buf)
                FfiConverterString.write(value.localAddr, buf)
                Unit
            }
            is PathEvent.Closed -> {
                buf.putInt(2)
                FfiConverterString.write(value.id, buf)
                FfiConverterString.write(value.remoteAddr, buf)
                FfiConverterString.write(value.localAddr, buf)
                FfiConverterTypePathStatsRecord.write(value.lastStats, buf)
                Unit
            }
            is PathEvent.Selected -> {
                buf.putInt(3)
                FfiConverterString.write(value.id, buf)
                FfiConverterString.write(value.remoteAddr, buf)
                FfiConverterString.write(value.localAddr, buf)
                Unit
            }
            is PathEvent.Lagged -> {
                buf.putInt(4)
                FfiConverterULong.write(value.missed, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}

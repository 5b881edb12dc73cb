package computer.iroh

/** Counters and timing of one network path. */
data class PathStatsRecord(
    val rttMs: ULong,
    val udpTxDatagrams: ULong,
    val udpTxBytes: ULong,
    val udpRxDatagrams: ULong,
    val udpRxBytes: ULong,
    val cwnd: ULong,
    val congestionEvents: ULong,
    val lostPackets: ULong,
    val lostBytes: ULong,
    val currentMtu: UInt,
)

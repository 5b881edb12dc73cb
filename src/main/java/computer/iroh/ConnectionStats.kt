package computer.iroh

/** Datagram and byte counters of a connection. */
data class ConnectionStats(
    val udpTxDatagrams: Long,
    val udpTxBytes: Long,
    val udpRxDatagrams: Long,
    val udpRxBytes: Long,
    val lostPackets: Long,
    val lostBytes: Long,
)

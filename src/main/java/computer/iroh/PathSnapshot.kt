package computer.iroh

/** One path of a connection as it is now. */
data class PathSnapshot(
    val id: String,
    val isSelected: Boolean,
    val remoteAddr: String,
    val isIp: Boolean,
    val isRelay: Boolean,
    val rttMs: ULong,
    val stats: PathStatsRecord,
)

package computer.iroh

/** A change to one path of a connection. */
sealed class PathEvent {
    data class Opened(val id: String, val remoteAddr: String, val localAddr: String) : PathEvent()
    data class Closed(val id: String, val remoteAddr: String, val localAddr: String, val lastStats: PathStatsRecord) : PathEvent()
    data class Selected(val id: String, val remoteAddr: String, val localAddr: String) : PathEvent()
    /** Events were dropped because the listener fell behind. */
    data class Lagged(val missed: ULong) : PathEvent()
}

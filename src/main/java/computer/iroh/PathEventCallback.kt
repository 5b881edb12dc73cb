package computer.iroh

/** Hears each path event of a connection. */
interface PathEventCallback {
    suspend fun onEvent(event: PathEvent)
}

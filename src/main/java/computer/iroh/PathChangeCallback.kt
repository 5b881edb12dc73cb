package computer.iroh

/** Hears a connection's paths each time they change. */
interface PathChangeCallback {
    suspend fun onChange(paths: List<PathSnapshot>)
}

package computer.iroh

/** Hears that the endpoint's network addresses changed. */
interface NetworkChangeCallback {
    suspend fun onChange()
}

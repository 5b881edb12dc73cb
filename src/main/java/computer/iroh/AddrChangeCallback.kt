package computer.iroh

/** Hears the endpoint's new address each time it changes. */
interface AddrChangeCallback {
    suspend fun onChange(addr: EndpointAddr)
}

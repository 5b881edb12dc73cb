package computer.iroh

/** Makes the ProtocolHandler of one ALPN when the endpoint is bound. */
interface ProtocolCreator {
    fun create(endpoint: Endpoint): ProtocolHandler
}

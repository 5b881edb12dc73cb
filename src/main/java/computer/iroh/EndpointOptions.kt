package computer.iroh

/**
 * Configuration options for creating an Iroh endpoint.
 *
 * @property preset Optional preset to apply as a base configuration.
 * @property bindAddr Socket address to bind to.
 * @property secretKey Secret key bytes for the endpoint.
 * @property alpns ALPN protocol identifiers this endpoint accepts.
 * @property relayMode Configures how relays are used by the endpoint.
 * @property protocols ALPN protocol handlers for incoming connections, keyed by ALPN identifier.
 */
data class EndpointOptions(
    var `preset`: Preset? = null, 
    var `bindAddr`: String? = null, 
    var `secretKey`: ByteArray? = null, 
    var `alpns`: List<ByteArray>? = null, 
    var `relayMode`: RelayMode? = null, 
    var `protocols`: Map<ByteArray, ProtocolCreator>? = null
) : Disposable {
    /**
     * Passes every field, null ones included. A new field must be added here too, or it won't be
     * released. ByteArray fields and keys compare by reference.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`preset`,
            this.`bindAddr`,
            this.`secretKey`,
            this.`alpns`,
            this.`relayMode`,
            this.`protocols`
        )
    }

    public companion object
}

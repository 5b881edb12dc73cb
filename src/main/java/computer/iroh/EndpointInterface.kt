/*
 * Declares the operations an endpoint offers. The suspend members must be called from a coroutine,
 * while the rest, such as addr, boundSockets, id, isClosed, secretKey, setAlpns, stats and the
 * watch methods, are ordinary calls.
 */
package computer.iroh

public interface EndpointInterface {
    
    suspend fun `acceptNext`(): Incoming?
    
    suspend fun `addExternalAddr`(`addr`: String)
    
    fun `addr`(): EndpointAddr
    
    fun `boundSockets`(): List<String>
    
    suspend fun `connect`(`addr`: EndpointAddr, `alpn`: ByteArray): Connection
    
    suspend fun `connectPending`(`addr`: EndpointAddr, `alpn`: ByteArray): Connecting
    
    fun `id`(): EndpointId
    
    suspend fun `insertRelay`(`config`: RelayConfig)
    
    fun `isClosed`(): Boolean
    
    suspend fun `online`()
    
    suspend fun `remoteAddr`(`id`: EndpointId): EndpointAddr?
    
    suspend fun `removeExternalAddr`(`addr`: String): Boolean
    
    suspend fun `removeRelay`(`url`: String): Boolean
    
    fun `secretKey`(): SecretKey
    
    fun `setAlpns`(`alpns`: List<ByteArray>)
    
    suspend fun `shutdown`()
    
    fun `stats`(): Map<String, CounterStats>
    
    /**
     * Each of the three watch methods takes a callback object and returns a WatchHandle.
     */
    fun `watchAddr`(`callback`: AddrChangeCallback): WatchHandle
    
    fun `watchHomeRelay`(`callback`: HomeRelayCallback): WatchHandle
    
    fun `watchNetworkChange`(`callback`: NetworkChangeCallback): WatchHandle
    
    companion object
}

/*
 * Declares the builder's operations: the setters return Unit rather than a new builder, and only
 * the suspending bind yields an Endpoint.
 */
package computer.iroh

public interface EndpointBuilderInterface {
    
    fun `alpns`(`alpns`: List<ByteArray>)
    
    fun `applyMinimal`()
    
    fun `applyN0`()
    
    fun `applyN0DisableRelay`()
    
    suspend fun `bind`(): Endpoint
    
    fun `bindAddr`(`addr`: String)
    
    
    fun `relayMode`(`mode`: RelayMode)
    
    
    fun `secretKey`(`bytes`: ByteArray)
    
    companion object
}

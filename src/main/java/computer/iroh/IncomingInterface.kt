/*
 * Suspending calls that inspect an incoming connection's addresses and then decide its fate:
 * accept, which may return null, ignore, refuse or retry.
 */
package computer.iroh

interface IncomingInterface {
    
    suspend fun `accept`(): Accepting?
    
    suspend fun `ignore`()
    
    suspend fun `localAddr`(): IncomingLocalAddr
    
    suspend fun `refuse`()
    
    suspend fun `remoteAddr`(): IncomingAddr
    
    suspend fun `remoteAddrValidated`(): kotlin.Boolean
    
    suspend fun `retry`()
    
    companion object
}

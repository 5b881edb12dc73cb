/*
 * Models an incoming connection's remote address as an IP string, a relay URL with an EndpointId,
 * or a custom description; destroy releases the fields it holds.
 */
package computer.iroh

sealed class IncomingAddr : Disposable {
    /**
     * Relay passes both url and endpointId to Disposable.destroy, while Ip and Custom each pass
     * their single string.
     */
    override fun destroy() {
        when (this) {
            is Ip -> Disposable.destroy(`addr`)
            is Relay -> Disposable.destroy(`url`, `endpointId`)
            is Custom -> Disposable.destroy(`description`)
        }
    }
    data class Ip(
        val `addr`: kotlin.String
    ) : IncomingAddr() {
        companion object
    }
    
    data class Relay(
        val `url`: kotlin.String, 
        val `endpointId`: EndpointId
    ) : IncomingAddr() {
        companion object
    }
    
    data class Custom(
        val `description`: kotlin.String
    ) : IncomingAddr() {
        companion object
    }
    
    companion object
}

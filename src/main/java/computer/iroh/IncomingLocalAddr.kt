/*
 * Local address that an incoming connection arrived on; unlike IncomingAddr it is not Disposable,
 * and its Ip and Custom values may be null.
 */
package computer.iroh

sealed class IncomingLocalAddr {
    data class Ip(
        val `addr`: kotlin.String?
    ) : IncomingLocalAddr() {
        companion object
    }
    
    data class Relay(
        val `url`: kotlin.String
    ) : IncomingLocalAddr() {
        companion object
    }
    
    data class Custom(
        val `description`: kotlin.String?
    ) : IncomingLocalAddr() {
        companion object
    }
    
    companion object
}

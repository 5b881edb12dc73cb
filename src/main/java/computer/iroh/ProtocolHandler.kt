package computer.iroh

/** Gets each incoming connection on its ALPN, and shutdown when the endpoint shuts down. */
interface ProtocolHandler {
    suspend fun accept(conn: Connection)

    suspend fun shutdown()
}

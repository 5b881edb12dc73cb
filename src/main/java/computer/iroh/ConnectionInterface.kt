package computer.iroh

/** What Connection provides. */
interface ConnectionInterface {
    suspend fun acceptBi(): BiStream

    suspend fun acceptUni(): RecvStream

    fun alpn(): ByteArray

    /** Closes the connection with an error code and reason for the peer. */
    fun close(errorCode: Long, reason: ByteArray)

    fun closeReason(): String?

    /** Waits until the connection is closed and returns the reason. */
    suspend fun closed(): String

    fun datagramSendBufferSpace(): ULong

    fun maxDatagramSize(): ULong?

    suspend fun openBi(): BiStream

    suspend fun openUni(): SendStream

    fun paths(): List<PathSnapshot>

    suspend fun readDatagram(): ByteArray

    fun remoteId(): EndpointId

    /** Round-trip time in milliseconds. */
    fun rtt(): ULong?

    fun sendDatagram(data: ByteArray)

    suspend fun sendDatagramWait(data: ByteArray)

    fun setMaxConcurrentBiStreams(count: ULong)

    fun setMaxConcurrentUniStreams(count: ULong)

    fun setReceiveWindow(count: ULong)

    fun side(): Side

    fun stableId(): ULong

    fun stats(): ConnectionStats

    fun watchPathEvents(callback: PathEventCallback): WatchHandle

    fun watchPaths(callback: PathChangeCallback): WatchHandle
}

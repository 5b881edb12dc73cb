package computer.iroh

/** What SendStream provides; every call suspends. */
interface SendStreamInterface {
    suspend fun finish()

    suspend fun id(): String

    suspend fun priority(): Int

    suspend fun reset(errorCode: ULong)

    suspend fun setPriority(p: Int)

    /** The peer's stop code, or null when the stream finished normally. */
    suspend fun stopped(): ULong?

    /** Returns how many bytes were written. */
    suspend fun write(buf: ByteArray): ULong

    suspend fun writeAll(buf: ByteArray)
}

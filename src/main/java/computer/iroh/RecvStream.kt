/*
 * Reads from the receiving half of a native stream through suspend calls and one synchronous
 * counter query. Each method enters callWithHandle(), which raises callCounter, passes a cloned
 * handle to the native method and lowers the counter in a finally block. Async methods release
 * that count as soon as the native future exists, and uniffiRustCallAsync then polls, completes,
 * lifts and frees it. destroy() drops the object's own count, and the clean action registered in
 * the constructor frees the stored handle when the count reaches zero.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** The receiving half of a stream. */
class RecvStream : Disposable, AutoCloseable {
    @Suppress("UNUSED_PARAMETER")
    internal constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action holds only the handle, so it does not keep this object reachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    private val handle: Long
    private val cleanable: UniffiCleaner.Cleanable?
    private val wasDestroyed = AtomicBoolean(false)
    // 1 for the object's own reference (given up by destroy()), plus 1 per call in flight.
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // Example: while a read() is awaiting its future the counter is already back to 1, so
        // destroy() takes it to 0 and runs the clean action at once.
        if (wasDestroyed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) cleanable?.clean()
    }

    @Synchronized
    override fun close() = destroy()

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Once the counter is 0 every method here throws IllegalStateException before reaching
        // native code.
        do {
            val c = callCounter.get()
            if (c == 0L) throw IllegalStateException("RecvStream object has already been destroyed")
            if (c == Long.MAX_VALUE) throw IllegalStateException("RecvStream call counter would overflow")
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            return block(uniffiCloneHandle())
        } finally {
            if (callCounter.decrementAndGet() == 0L) cleanable?.clean()
        }
    }

    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_free_recvstream(handle, it) }
    }

    fun uniffiCloneHandle(): Long = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_clone_recvstream(handle, it) }

    suspend fun id(): String = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_id(it) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(it) },
        { FfiConverterString.lift(it) },
        UniffiNullRustCallStatusErrorHandler,
    )

    /** Returns null at the end of the stream. */
    @Throws(IrohException::class)
    suspend fun read(sizeLimit: ULong): ByteArray? = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_read(it, FfiConverterULong.lower(sizeLimit)) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(it) },
        { FfiConverterOptionalByteArray.lift(it) },
        IrohException.ErrorHandler,
    )

    /**
     * size is lowered as an unsigned 64-bit value and the buffer comes back as a non-null
     * ByteArray, unlike read(), whose optional lift can give null.
     */
    @Throws(IrohException::class)
    suspend fun readExact(size: ULong): ByteArray = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_read_exact(it, FfiConverterULong.lower(size)) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(it) },
        { FfiConverterByteArray.lift(it) },
        IrohException.ErrorHandler,
    )

    /**
     * sizeLimit is passed to the native call as is; the result is lifted as a non-null ByteArray,
     * and errors arrive as IrohException.
     */
    @Throws(IrohException::class)
    suspend fun readToEnd(sizeLimit: ULong): ByteArray = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_read_to_end(it, FfiConverterULong.lower(sizeLimit)) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(it) },
        { FfiConverterByteArray.lift(it) },
        IrohException.ErrorHandler,
    )

    /** The peer's reset code, or null when the stream finished normally. */
    @Throws(IrohException::class)
    suspend fun receivedReset(): ULong? = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_received_reset(it) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(it) },
        { FfiConverterOptionalULong.lift(it) },
        IrohException.ErrorHandler,
    )

    /**
     * Completes with Unit on a void future; errorCode crosses as an unsigned 64-bit value through
     * FfiConverterULong.
     */
    @Throws(IrohException::class)
    suspend fun stop(errorCode: ULong) = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_stop(it, FfiConverterULong.lower(errorCode)) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_void(it) },
        { Unit },
        IrohException.ErrorHandler,
    )

    /**
     * Unlike the others this is synchronous: uniffiRustCall returns the raw count inside
     * callWithHandle, and FfiConverterULong lifts it afterwards, outside the counted section.
     */
    fun bytesRead(): ULong = FfiConverterULong.lift(
        callWithHandle { h -> uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_bytes_read(h, it) } }
    )
}

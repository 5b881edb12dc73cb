/*
 * Wraps a native incoming connection attempt. accept() yields an optional Accepting, ignore(),
 * refuse() and retry() complete with no value, and the rest return the attempt's local and remote
 * addresses and whether the remote address is validated. Every method is a suspending native
 * future whose start call runs inside callWithHandle, so the counter guards only the start. Once
 * destroy() or close() has brought the counter to zero, each method throws IllegalStateException.
 * accept() and retry() report native failures as IrohException, while the others use an error
 * handler with no error type.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** An incoming connection attempt, not yet accepted. */
class Incoming : Disposable, AutoCloseable, IncomingInterface {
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
        // If calls are still running, the free is left to whichever of them finishes last.
        if (wasDestroyed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) cleanable?.clean()
    }

    @Synchronized
    override fun close() = destroy()

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        do {
            val c = callCounter.get()
            if (c == 0L) throw IllegalStateException("Incoming object has already been destroyed")
            // This guard keeps c + 1 from overflowing into a negative count.
            if (c == Long.MAX_VALUE) throw IllegalStateException("Incoming call counter would overflow")
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            // The future's start call receives its own clone of the handle.
            return block(uniffiCloneHandle())
        } finally {
            if (callCounter.decrementAndGet() == 0L) cleanable?.clean()
        }
    }

    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_free_incoming(handle, it) }
    }

    fun uniffiCloneHandle(): Long = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_clone_incoming(handle, it) }

    /**
     * The result is an optional-tagged buffer: a zero tag gives null, and otherwise the 8-byte
     * handle inside becomes a new Accepting.
     */
    @Throws(IrohException::class)
    override suspend fun accept(): Accepting? = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_incoming_accept(it) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(it) },
        { FfiConverterOptionalTypeAccepting.lift(it) },
        IrohException.ErrorHandler,
    )

    /**
     * Completes with no value, so the void poll, complete and free functions are used.
     */
    override suspend fun ignore() = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_incoming_ignore(it) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_void(it) },
        { Unit },
        UniffiNullRustCallStatusErrorHandler,
    )

    /**
     * The buffer holds a tagged IncomingLocalAddr, which its converter decodes after the future
     * completes.
     */
    override suspend fun localAddr(): IncomingLocalAddr = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_incoming_local_addr(it) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(it) },
        { FfiConverterTypeIncomingLocalAddr.lift(it) },
        UniffiNullRustCallStatusErrorHandler,
    )

    /**
     * Has the same shape as ignore(): a void future with no declared error.
     */
    override suspend fun refuse() = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_incoming_refuse(it) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_void(it) },
        { Unit },
        UniffiNullRustCallStatusErrorHandler,
    )

    /**
     * Decoded as a tagged IncomingAddr; a Relay result carries a new EndpointId that owns its
     * handle.
     */
    override suspend fun remoteAddr(): IncomingAddr = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_incoming_remote_addr(it) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(it) },
        { FfiConverterTypeIncomingAddr.lift(it) },
        UniffiNullRustCallStatusErrorHandler,
    )

    /**
     * The native i8 result becomes true for any non-zero value.
     */
    override suspend fun remoteAddrValidated(): Boolean = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_incoming_remote_addr_validated(it) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_i8(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_i8(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_i8(it) },
        { FfiConverterBoolean.lift(it) },
        UniffiNullRustCallStatusErrorHandler,
    )

    /**
     * Unlike ignore() and refuse(), a native failure here surfaces as IrohException.
     */
    @Throws(IrohException::class)
    override suspend fun retry() = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_incoming_retry(it) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_void(it) },
        { Unit },
        IrohException.ErrorHandler,
    )
}

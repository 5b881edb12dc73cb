/*
 * Wraps a native accepting-connection object behind a counted handle and offers two suspending
 * queries on it. Each method goes through callWithHandle, which raises callCounter, passes the
 * native call a fresh clone of the handle, and lowers the count again. destroy() gives up the
 * object's own count. Whichever of the two brings callCounter to zero runs the cleaner, which
 * frees the native handle. From then on, every further call throws IllegalStateException.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** An accepted incoming connection whose handshake is in progress. */
class Accepting : Disposable, AutoCloseable {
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
        // The flag turns a second destroy() or close() into a no-op, so the object's own count is
        // given up only once.
        if (wasDestroyed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) cleanable?.clean()
    }

    @Synchronized
    override fun close() = destroy()

    /**
     * The retry loop will not revive a count that has already reached zero, so no call can start
     * after the free.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        do {
            val c = callCounter.get()
            if (c == 0L) throw IllegalStateException("Accepting object has already been destroyed")
            if (c == Long.MAX_VALUE) throw IllegalStateException("Accepting call counter would overflow")
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            return block(uniffiCloneHandle())
        } finally {
            // Frees the native object when this call was the last holder left after destroy().
            if (callCounter.decrementAndGet() == 0L) cleanable?.clean()
        }
    }

    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_free_accepting(handle, it) }
    }

    fun uniffiCloneHandle(): Long = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_clone_accepting(handle, it) }

    /**
     * Only the start of the native future is wrapped, so the count is held while the future is
     * started, not while it is awaited.
     */
    @Throws(IrohException::class)
    suspend fun alpn(): ByteArray = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_accepting_alpn(it) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(it) },
        { FfiConverterByteArray.lift(it) },
        IrohException.ErrorHandler,
    )

    /**
     * The u64 result is a connection handle, lifted into a new Connection that owns it.
     */
    @Throws(IrohException::class)
    suspend fun connect(): Connection = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_accepting_connect(it) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_u64(it) },
        { FfiConverterTypeConnection.lift(it) },
        IrohException.ErrorHandler,
    )
}

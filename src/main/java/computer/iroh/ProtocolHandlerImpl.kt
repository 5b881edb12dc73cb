/*
 * Exposes a native ProtocolHandler to Kotlin as two suspend methods, accept() and shutdown(), each
 * started through callWithHandle() and awaited with uniffiRustCallAsync on void futures.
 * callWithHandle() counts the call, passes a cloned handle, and uncounts it in a finally block
 * once the future is created. destroy() removes the object's own count, and the clean action from
 * the constructor frees the stored handle when the count reaches zero.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** A ProtocolHandler held by the native side. */
class ProtocolHandlerImpl : Disposable, AutoCloseable, ProtocolHandler {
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
        // A repeat destroy() or close() finds wasDestroyed already true and does not decrement
        // again.
        if (wasDestroyed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) cleanable?.clean()
    }

    @Synchronized
    override fun close() = destroy()

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        do {
            val c = callCounter.get()
            if (c == 0L) throw IllegalStateException("ProtocolHandlerImpl object has already been destroyed")
            if (c == Long.MAX_VALUE) throw IllegalStateException("ProtocolHandlerImpl call counter would overflow")
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            return block(uniffiCloneHandle())
        } finally {
            if (callCounter.decrementAndGet() == 0L) cleanable?.clean()
        }
    }

    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_free_protocolhandler(handle, it) }
    }

    fun uniffiCloneHandle(): Long = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_clone_protocolhandler(handle, it) }

    /**
     * The connection is lowered with FfiConverterTypeConnection, and a failed future is raised as
     * IrohException.
     */
    @Throws(IrohException::class)
    override suspend fun accept(conn: Connection) = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_protocolhandler_accept(it, FfiConverterTypeConnection.lower(conn)) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_void(it) },
        { Unit },
        IrohException.ErrorHandler,
    )

    override suspend fun shutdown() = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_protocolhandler_shutdown(it) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_void(it) },
        { Unit },
        UniffiNullRustCallStatusErrorHandler,
    )
}

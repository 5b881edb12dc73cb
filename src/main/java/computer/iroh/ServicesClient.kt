/*
 * Wraps a native Rust services-client object behind a handle and exposes its asynchronous
 * operations as Kotlin suspend functions. A call counter starts at 1. Every method runs through
 * callWithHandle, which raises the counter, passes a cloned handle to the native function and
 * lowers the counter again, while destroy or close removes the initial count once. Whichever
 * decrement reaches zero runs the cleanable registered with UniffiLib.CLEANER, whose
 * UniffiCleanAction frees the native object. Each suspend method hands the native future to
 * uniffiRustCallAsync with matching poll, complete, free and lift functions and
 * IrohException.ErrorHandler.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class ServicesClient: Disposable, AutoCloseable, ServicesClientInterface
{

    // The first parameter only selects this overload over the NoHandle one; the stored handle is
    // later released by the registered UniffiCleanAction.
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // Creates an object without a Rust peer; it has no handle and nothing to clean up.
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // One count belongs to the object itself and each running callWithHandle adds one. Example:
    // one call in flight gives 2, destroy drops it to 1, and the call finishing drops it to 0 and
    // runs clean.
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // The single-run guarantee comes from the compare-and-set in destroy, so repeated close calls
    // are harmless.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy and all calls have already finished, so the handle may already be
            // freed.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a fresh handle from uniffiCloneHandle rather than the stored one.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class and a separate Cleaner cleanable instance.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Field is 0 if this Object is a
                // Kotlin-only Object without a Rust peer.
                return
            }
            // uniffiRustCall supplies the status that the native free call reports into.
            uniffiRustCall() { status ->
                    UniffiLib.uniffi_iroh_ffi_fn_free_servicesclient(handle, status)
            }
        }
    }

    // Returns the native clone of the stored handle, and throws for objects built with NoHandle,
    // whose handle is 0.
    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
                    UniffiLib.uniffi_iroh_ffi_fn_clone_servicesclient(handle, status)
        }
    }

    
    @Throws(IrohException::class)
    override suspend fun `name`()
        : kotlin.String? {
        // callWithHandle is evaluated as an argument, so the counter is released once the native
        // method returns its future, before that future is polled. The rust-buffer result is
        // lifted to a nullable String.
        return uniffiRustCallAsync(
            callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_servicesclient_name(
                    it,
            )
        },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalString.lift(it) },
            // Error handler
            IrohException.ErrorHandler,
        )
    }

    
    @Throws(IrohException::class)
    override suspend fun `ping`()
         {
        // The void future variants are used, and the lift function just returns Unit.
        return uniffiRustCallAsync(
            callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_servicesclient_ping(
                    it,
            )
        },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
            // lift function
            { Unit },
            // Error handler
            IrohException.ErrorHandler,
        )
    }

    
    @Throws(IrohException::class)
    override suspend fun `pushMetrics`()
         {
        // Follows the same void-future path as ping, differing only in the native method called.
        return uniffiRustCallAsync(
            callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_servicesclient_push_metrics(
                    it,
            )
        },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
            // lift function
            { Unit },
            // Error handler
            IrohException.ErrorHandler,
        )
    }

    
    @Throws(IrohException::class)
    override suspend fun `setName`(`name`: kotlin.String)
         {
        // The name is lowered with FfiConverterString inside callWithHandle, next to the cloned
        // handle.
        return uniffiRustCallAsync(
            callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_servicesclient_set_name(
                    it,
                    FfiConverterString.lower(`name`),
            )
        },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
            // lift function
            { Unit },
            // Error handler
            IrohException.ErrorHandler,
        )
    }

    
    @Throws(IrohException::class)
    override suspend fun `submitNetworkDiagnostics`(`send`: kotlin.Boolean)
        : DiagnosticsSummary {
        // The send flag is lowered as a boolean, and the rust-buffer result is lifted into a
        // DiagnosticsSummary.
        return uniffiRustCallAsync(
            callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_servicesclient_submit_network_diagnostics(
                    it,
                    FfiConverterBoolean.lower(`send`),
            )
        },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeDiagnosticsSummary.lift(it) },
            // Error handler
            IrohException.ErrorHandler,
        )
    }

    
    

    
    companion object {
        
    @Throws(IrohException::class)
    suspend fun `create`(`endpoint`: Endpoint, `options`: ServicesOptions)
        : ServicesClient {
        // No existing object is involved, so callWithHandle is not used. The endpoint and options
        // are lowered directly, and the u64 result is lifted by FfiConverterTypeServicesClient
        // into a new ServicesClient.
        return uniffiRustCallAsync(
            
            UniffiLib.uniffi_iroh_ffi_fn_constructor_servicesclient_create(
                    FfiConverterTypeEndpoint.lower(`endpoint`),FfiConverterTypeServicesOptions.lower(`options`),
            ),
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterTypeServicesClient.lift(it) },
            // Error handler
            IrohException.ErrorHandler,
        )
    }

        
    }

    
}

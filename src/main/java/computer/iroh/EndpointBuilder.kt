package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class EndpointBuilder: Disposable, AutoCloseable, EndpointBuilderInterface
{

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the reference held by this object itself. destroy removes it and each
    // in-flight call adds one, so the handle is freed only when the count reaches 0.
    private val callCounter: AtomicLong = AtomicLong(1)

    public constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // If destroy is never called, the cleaner runs the free action once this object becomes
        // unreachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any attempt to actually
     * use an object constructed this way will fail as there is no connected Rust object.
     */
    public constructor(noHandle: NoHandle) {
        // Handle 0 marks a fake object. The clean action skips the free, and uniffiCloneHandle
        // throws.
        this.handle = 0
        this.cleanable = null
    }

    public constructor() :
        this(
    UniffiWithHandle,
    uniffiRustCall() { status ->
    UniffiLib.uniffi_iroh_ffi_fn_constructor_endpointbuilder_new(status)
})

    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // This is reached only when no call is in flight. Otherwise the last call to
                // finish frees the handle instead.
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // Repeated close calls are harmless, because destroy acts only on its first call.
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // 0 means destroy ran and every call has finished, so the handle may already be freed.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // Each call gets its own cloned handle rather than this.handle. The raised counter
            // keeps the original from being freed meanwhile.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_iroh_ffi_fn_free_endpointbuilder(handle, status)
            }
        }
    }

    // Because of this check, every method call on a NoHandle object fails before reaching Rust.
    public fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_iroh_ffi_fn_clone_endpointbuilder(handle, status)
        }
    }

    override fun `alpns`(`alpns`: List<ByteArray>) {
            callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpointbuilder_alpns(it,
        FfiConverterSequenceByteArray.lower(`alpns`),_status)
}
    }
    }

    override fun `applyMinimal`() {
            callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpointbuilder_apply_minimal(it,
        _status)
}
    }
    }

    override fun `applyN0`() {
            callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpointbuilder_apply_n0(it,
        _status)
}
    }
    }

    override fun `applyN0DisableRelay`() {
            callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpointbuilder_apply_n0_disable_relay(it,
        _status)
}
    }
    }

    @Throws(IrohException::class)@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_VARIABLE")override suspend fun `bind`(): Endpoint {
        // The counter covers only creating the future. Polling and completion happen after
        // callWithHandle has returned, with errors passed through IrohException.ErrorHandler.
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_endpointbuilder_bind(
                it
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
        // lift function
    { FfiConverterTypeEndpoint.lift(it) },
        // Error FFI converter
    IrohException.ErrorHandler,
    )
    }
    


    // Unlike the other setters, bindAddr and secretKey report failures as IrohException.
    @Throws(IrohException::class)override fun `bindAddr`(`addr`: String) {
            callWithHandle {
    uniffiRustCallWithError(IrohException) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpointbuilder_bind_addr(it,
        FfiConverterString.lower(`addr`),_status)
}
    }
    }

    override fun `relayMode`(`mode`: RelayMode) {
            callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpointbuilder_relay_mode(it,
        FfiConverterTypeRelayMode.lower(`mode`),_status)
}
    }
    }

    @Throws(IrohException::class)override fun `secretKey`(`bytes`: ByteArray) {
            callWithHandle {
    uniffiRustCallWithError(IrohException) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpointbuilder_secret_key(it,
        FfiConverterByteArray.lower(`bytes`),_status)
}
    }
    }

    
    companion object
}

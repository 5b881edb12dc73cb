/*
 * Wraps a native endpoint that is reached through a Long handle. Each instance method lowers its
 * arguments with FfiConverter objects, calls the matching exported UniffiLib function and lifts
 * the result back into Kotlin types. Synchronous methods run uniffiRustCall inside callWithHandle.
 * Suspend methods hand the native future, its poll, complete and free functions, a lift lambda and
 * an error handler to uniffiRustCallAsync. Lifetime is shared between callCounter and the
 * registered cleanable: every call holds one count, the owner holds one until destroy, and the
 * decrement that reaches zero runs the clean action that frees the native object.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The Disposable and AutoCloseable contracts both end in destroy, so wrapping an instance in use
 * {} releases the owner's reference even if calls are still running; the native object is freed
 * once the last of those calls finishes.
 */
open class Endpoint : Disposable, AutoCloseable, EndpointInterface
{
    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        // The handle is kept as given; the constructor does not check it, so only the NoHandle
        // constructor produces the zero handle that the other methods test for.
        this.handle = handle
        // The clean action receives only the handle value, not this, so registering it does not
        // keep this Endpoint reachable from the cleaner.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // Zero is the marker for a fake object: UniffiCleanAction returns without freeing, and
        // uniffiCloneHandle throws InternalException, so any method call fails before reaching
        // native code.
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    // Null only for NoHandle objects; both clean sites use ?. so reaching zero on a fake object
    // does nothing.
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the owner's reference, which destroy removes. Trace: a new object is 1; a
    // call raises it to 2 and drops it back to 1; destroy takes it to 0 and cleans. If destroy
    // runs mid-call, the count goes 2 to 1, and the call's own decrement reaches 0, so the free
    // happens on the calling thread after the call returns.
    private val callCounter: AtomicLong = AtomicLong(1)

    // The compareAndSet lets exactly one destroy or close remove the owner's count; later calls do
    // nothing, so the counter cannot be decremented twice for the same reference.
    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement aligns with the AtomicLong initialization above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // close only forwards to destroy, so mixing close and destroy, or repeating either, still
    // releases the owner's count once.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Returns whatever block returns, after it has run with a cloned handle while the object is
    // pinned by one extra count. For suspend methods, block only creates the native future, so the
    // count is released as soon as that creation call returns, before the future is polled.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Read, check and compareAndSet form a retry loop: if another thread changes the
            // counter between get and compareAndSet, the loop rereads and checks again rather than
            // overwriting that change.
            val c = this.callCounter.get()
            // Zero means destroy has run and no calls remain, so the clean action may already have
            // freed the native object.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives a fresh handle from uniffiCloneHandle, not the stored field. The
            // clone is made while the count is held, so the stored handle cannot be freed during
            // cloning.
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
        /**
         * Runs when a decrement in destroy or callWithHandle reaches zero and clean() is called on
         * the registered cleanable.
         */
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            // uniffiRustCall supplies the status object that the native free function reports
            // into.
            uniffiRustCall { status ->
                UniffiLib.uniffi_iroh_ffi_fn_free_endpoint(handle, status)
            }
        }
    }

    // Only safe inside callWithHandle, which holds a count so the stored handle is still live; a
    // direct call after the object is freed would pass a freed handle to the native clone
    // function.
    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_iroh_ffi_fn_clone_endpoint(handle, status)
        }
    }

    // The native result comes back as a Rust buffer, and the optional converter lifts it to null
    // or an Incoming. UniffiNullRustCallStatusErrorHandler is used because this method declares no
    // typed error.
    override suspend fun `acceptNext`(): Incoming?  {
        return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_accept_next(
                    handle,
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeIncoming.lift(it) },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
        )
    }

    

    // The address is lowered as a String; the void future lifts to Unit, and native errors are
    // raised as IrohException through its ErrorHandler.
    @Throws(IrohException::class)
    override suspend fun `addExternalAddr`(`addr`: String) {
        return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_add_external_addr(
                    handle,
                FfiConverterString.lower(`addr`),
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        IrohException.ErrorHandler,
        )
    }

    

    // Synchronous: callWithHandle pins the object, uniffiRustCall runs the native getter, and the
    // returned value is lifted into an EndpointAddr.
    override fun `addr`(): EndpointAddr {
        return FfiConverterTypeEndpointAddr.lift(
            callWithHandle {
                uniffiRustCall { _status ->
                    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_addr(
                        it,
                        _status)
                }
            }
        )
    }

    // The native call returns a serialized sequence that FfiConverterSequenceString lifts into a
    // List of String.
    override fun `boundSockets`(): List<String> {
        return FfiConverterSequenceString.lift(
            callWithHandle {
                uniffiRustCall { _status ->
                    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_bound_sockets(
                        it,
                        _status)
                }
            }
        )
    }

    // Calls the native close function on the endpoint. This is separate from close() and destroy,
    // which release the Kotlin handle; after shutdown the object stays pinned until the owner's
    // reference is dropped.
    @Throws(IrohException::class)
    override suspend fun `shutdown`() {
        return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_close(
                    handle,
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        IrohException.ErrorHandler,
        )
    }

    

    // The future resolves to a u64 that FfiConverterTypeConnection lifts into a Connection object;
    // address and ALPN bytes are lowered before the future is created.
    @Throws(IrohException::class)
    override suspend fun `connect`(`addr`: EndpointAddr, `alpn`: ByteArray): Connection  {
        return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_connect(
                    handle,
                FfiConverterTypeEndpointAddr.lower(`addr`),
                FfiConverterByteArray.lower(`alpn`),
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeConnection.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
        )
    }

    

    // Same inputs and u64 future as connect, but the result is lifted as a Connecting object
    // instead of a Connection.
    @Throws(IrohException::class)
    override suspend fun `connectPending`(`addr`: EndpointAddr, `alpn`: ByteArray): Connecting  {
        return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_connect_pending(
                    handle,
                FfiConverterTypeEndpointAddr.lower(`addr`),
                FfiConverterByteArray.lower(`alpn`),
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeConnecting.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
        )
    }

    

    // The identifier is lifted from the synchronous native result with FfiConverterTypeEndpointId.
    override fun `id`(): EndpointId {
        return FfiConverterTypeEndpointId.lift(
            callWithHandle {
                uniffiRustCall { _status ->
                    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_id(
                        it,
                        _status)
                }
            }
        )
    }

    // The RelayConfig is lowered before the call; failures surface as IrohException when the void
    // future completes.
    @Throws(IrohException::class)
    override suspend fun `insertRelay`(`config`: RelayConfig) {
        return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_insert_relay(
                    handle,
                FfiConverterTypeRelayConfig.lower(`config`),
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        IrohException.ErrorHandler,
        )
    }

    

    // Native booleans cross the boundary as a small integer and are converted back by
    // FfiConverterBoolean.
    override fun `isClosed`(): Boolean {
        return FfiConverterBoolean.lift(
            callWithHandle {
                uniffiRustCall { _status ->
                    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_is_closed(
                        it,
                        _status)
                }
            }
        )
    }

    // Completes with Unit through a void future; with the null error handler, no typed error is
    // lifted.
    override suspend fun `online`() {
        return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_online(
                    handle,
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
        )
    }

    

    // Lookup by EndpointId; the Rust-buffer result lifts to null when the native side returns no
    // address.
    override suspend fun `remoteAddr`(`id`: EndpointId): EndpointAddr?  {
        return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_remote_addr(
                    handle,
                FfiConverterTypeEndpointId.lower(`id`),
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeEndpointAddr.lift(it) },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
        )
    }

    

    // The i8 future result lifts to a Boolean; errors surface as IrohException.
    @Throws(IrohException::class)
    override suspend fun `removeExternalAddr`(`addr`: String): Boolean {
        return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_remove_external_addr(
                    handle,
                FfiConverterString.lower(`addr`),
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_i8(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_i8(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_i8(future) },
        // lift function
        { FfiConverterBoolean.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
        )
    }

    

    // Same i8-to-Boolean path as removeExternalAddr, keyed by the relay URL string.
    @Throws(IrohException::class)
    override suspend fun `removeRelay`(`url`: String): Boolean {
        return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_remove_relay(
                    handle,
                FfiConverterString.lower(`url`),
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_i8(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_i8(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_i8(future) },
        // lift function
        { FfiConverterBoolean.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
        )
    }

    

    // The key is lifted from the synchronous native result with FfiConverterTypeSecretKey.
    override fun `secretKey`(): SecretKey {
        return FfiConverterTypeSecretKey.lift(
            callWithHandle {
                uniffiRustCall { _status ->
                    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_secret_key(
                        it,
                        _status)
                }
            }
        )
    }

    // The whole list is lowered at once by FfiConverterSequenceByteArray, and the native return
    // value is passed straight through as this function's result.
    override fun `setAlpns`(`alpns`: List<ByteArray>)  =
        callWithHandle {
            uniffiRustCall { _status ->
                UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_set_alpns(
                    it,
                    FfiConverterSequenceByteArray.lower(`alpns`),
                    _status)
            }
        }

    
    // The native result is lifted into a Map from name to CounterStats by
    // FfiConverterMapStringTypeCounterStats.
    override fun `stats`(): Map<String, CounterStats> {
        return FfiConverterMapStringTypeCounterStats.lift(
            callWithHandle {
                uniffiRustCall { _status ->
                    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_stats(
                        it,
                        _status)
                }
            }
        )
    }

    // The callback is lowered with its own converter and handed to native code. The returned
    // WatchHandle is lifted as a separate object, so its lifetime does not follow this Endpoint's
    // counter.
    override fun `watchAddr`(`callback`: AddrChangeCallback): WatchHandle {
        return FfiConverterTypeWatchHandle.lift(
            callWithHandle {
                uniffiRustCall { _status ->
                    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_watch_addr(
                        it,
                        FfiConverterTypeAddrChangeCallback.lower(`callback`),
                        _status)
                }
            }
        )
    }
    // Same pattern as watchAddr, using FfiConverterTypeHomeRelayCallback for the callback.
    override fun `watchHomeRelay`(`callback`: HomeRelayCallback): WatchHandle {
        return FfiConverterTypeWatchHandle.lift(
            callWithHandle {
                uniffiRustCall { _status ->
                    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_watch_home_relay(
                        it,
                        FfiConverterTypeHomeRelayCallback.lower(`callback`),
                        _status)
                }
            }
        )
    }
    // Same pattern as watchAddr, using FfiConverterTypeNetworkChangeCallback for the callback.
    override fun `watchNetworkChange`(`callback`: NetworkChangeCallback): WatchHandle {
        return FfiConverterTypeWatchHandle.lift(
            callWithHandle {
                uniffiRustCall { _status ->
                    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_watch_network_change(
                        it,
                        FfiConverterTypeNetworkChangeCallback.lower(`callback`),
                        _status)
                }
            }
        )
    }
    

    companion object {
        /**
         * Needs no callWithHandle because no Endpoint exists yet. The options are lowered, the
         * native constructor's u64 future result is lifted by FfiConverterTypeEndpoint, and
         * failures surface as IrohException.
         */
        @Throws(IrohException::class)
        suspend fun `bind`(`options`: EndpointOptions): Endpoint {
            return uniffiRustCallAsync(
                UniffiLib.uniffi_iroh_ffi_fn_constructor_endpoint_bind(
                    FfiConverterTypeEndpointOptions.lower(`options`),
                ),
                { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
                { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
                // lift function
                { FfiConverterTypeEndpoint.lift(it) },
                // Error FFI converter
                IrohException.ErrorHandler,
            )
        }

        
    }
    
}

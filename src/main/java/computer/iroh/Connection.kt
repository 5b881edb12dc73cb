/*
 * Wraps a native connection handle and forwards each method to a matching native function. Every
 * call goes through callWithHandle, which uses callCounter as a reference count so the native
 * object is not freed while a call is using it. Synchronous methods run inside uniffiRustCall or
 * uniffiRustCallWithError and lift the raw result with an FfiConverter. Suspend methods use
 * callWithHandle only to start a native future, then hand it to uniffiRustCallAsync with the poll,
 * complete and free functions for its result type. Once destroy or close() has released the
 * creator's count and no calls remain in flight, later calls throw IllegalStateException.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A peer-to-peer connection to a remote endpoint
 */
@kotlin.ExperimentalUnsignedTypes
open class Connection : Disposable, AutoCloseable, ConnectionInterface {

    /**
     * Registers a UniffiCleanAction holding only the handle; its clean() runs the native free when
     * destroy or callWithHandle drops the count to zero.
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Builds a placeholder with handle 0 and no cleanable, so destroy never reaches native code.
     * Any method call fails inside uniffiCloneHandle with InternalException; the finally block in
     * callWithHandle still restores the counter.
     */
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    /**
     * Native handle owned by this wrapper; 0 marks a NoHandle object.
     */
    protected val handle: Long
    /**
     * Null only for NoHandle objects, which is why both clean() calls use a safe call.
     */
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the creator's reference, and each in-flight callWithHandle adds 1. Example:
     * a call raises it to 2, destroy drops it to 1, and the call's finally drops it to 0 and frees
     * the handle, so destroy never frees under a running call.
     */
    private val callCounter = AtomicLong(1)

    /**
     * The compareAndSet lets only the first call release the creator's count, so repeated destroy
     * or close calls cannot drive the counter below the calls still running.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * Only delegates to destroy, which already guards against a second release through its atomic
     * flag.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Inline, so block may return from or suspend in the caller, but the count only covers the
     * time block runs.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Re-read on each retry, because another thread may have changed the count since the
            // last compareAndSet failed.
            val c = this.callCounter.get()
            // Zero means destroy ran and every call has finished, so the handle may already be
            // freed.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuse rather than wrap to a negative count, which would break the zero test used to
            // free.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a handle from uniffiCloneHandle, not the stored handle itself.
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
         * Runs at most once per object, because clean() is reached only when the count first hits
         * zero.
         */
        override fun run() {
            // A zero handle comes only from the NoHandle constructor.
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            // Frees through the native free function; the Kotlin object is not touched, since the
            // action holds only the handle.
            uniffiRustCall { status ->
                UniffiLib.uniffi_iroh_ffi_fn_free_connection(handle, status)
            }
        }
    }

    /**
     * Public, but must be called while the count is above zero, as callWithHandle ensures, or the
     * stored handle may already be freed.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_iroh_ffi_fn_clone_connection(handle, status)
        }
    }

    @Throws(IrohException::class)
    override suspend fun acceptBi(): BiStream {

        // callWithHandle wraps only the native call that creates the future. The count drops again
        // before the future is polled, so destroy during the await does not wait for it. The u64
        // poll, complete and free functions match the stream handle the future yields, which
        // FfiConverterTypeBiStream lifts.
        return uniffiRustCallAsync(
        callWithHandle { handle -> UniffiLib.uniffi_iroh_ffi_fn_method_connection_accept_bi(handle)  },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeBiStream.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
    )
    }





    /**
     * Same future flow as acceptBi, but the u64 result is lifted as a RecvStream.
     */
    @Throws(IrohException::class)
    override suspend fun acceptUni(): RecvStream {

        return uniffiRustCallAsync(
        callWithHandle { handle -> UniffiLib.uniffi_iroh_ffi_fn_method_connection_accept_uni(handle)  },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeRecvStream.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
    )
    }





    /**
     * The native call returns a raw buffer, which FfiConverterByteArray lifts after callWithHandle
     * has released the count.
     */
    override fun alpn(): kotlin.ByteArray {
        return FfiConverterByteArray.lift(
    callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_alpn(
        it,  _status)
}
    }
    )
    }


    /**
     * An overload distinct from AutoCloseable's close(): it passes the code and reason to native
     * code but neither destroys the wrapper nor releases its count, so later calls such as
     * closeReason still work.
     */
    @Throws(IrohException::class)
    override fun close(
        errorCode: kotlin.Long,
        reason: kotlin.ByteArray) {
            callWithHandle {
    uniffiRustCallWithError(IrohException) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_close(
        it, FfiConverterLong.lower(errorCode),FfiConverterByteArray.lower(reason),  _status)
}
    }
    }



    /**
     * A null result means the native side returned no reason string.
     */
    override fun closeReason(): kotlin.String? {
        return FfiConverterOptionalString.lift(
    callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_close_reason(
        it,  _status)
}
    }
    )
    }




    override suspend fun closed(): kotlin.String {

        return uniffiRustCallAsync(
        callWithHandle { handle -> UniffiLib.uniffi_iroh_ffi_fn_method_connection_closed(handle)  },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterString.lift(it) },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }





    /**
     * The raw native value is lifted through FfiConverterULong into an unsigned Kotlin value.
     */
    override fun datagramSendBufferSpace(): kotlin.ULong {
        return FfiConverterULong.lift(
    callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_datagram_send_buffer_space(
        it,  _status)
}
    }
    )
    }




    /**
     * Null is lifted from an optional value, unlike datagramSendBufferSpace, which always returns
     * a number.
     */
    override fun maxDatagramSize(): kotlin.ULong? {
        return FfiConverterOptionalULong.lift(
    callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_max_datagram_size(
        it,  _status)
}
    }
    )
    }




    /**
     * Same flow as acceptBi; only the native function that starts the future differs.
     */
    @Throws(IrohException::class)
    override suspend fun openBi(): BiStream {

        return uniffiRustCallAsync(
        callWithHandle { handle -> UniffiLib.uniffi_iroh_ffi_fn_method_connection_open_bi(handle)  },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeBiStream.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
    )
    }





    /**
     * Same u64 future flow, lifted as a SendStream.
     */
    @Throws(IrohException::class)
    override suspend fun openUni(): SendStream {

        return uniffiRustCallAsync(
        callWithHandle { handle -> UniffiLib.uniffi_iroh_ffi_fn_method_connection_open_uni(handle)  },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeSendStream.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
    )
    }





    /**
     * The native call returns the whole sequence in one buffer, which is lifted into a Kotlin
     * list.
     */
    override fun paths(): List<PathSnapshot> {
        return FfiConverterSequenceTypePathSnapshot.lift(
    callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_paths(
        it,  _status)
}
    }
    )
    }




    /**
     * The bytes come back through the rust_buffer future family and are lifted with
     * FfiConverterByteArray.
     */
    @Throws(IrohException::class)
    override suspend fun readDatagram(): kotlin.ByteArray {

        return uniffiRustCallAsync(
        callWithHandle { handle -> UniffiLib.uniffi_iroh_ffi_fn_method_connection_read_datagram(handle)  },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterByteArray.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
    )
    }





    /**
     * Lifted through FfiConverterTypeEndpointId after the count is released.
     */
    override fun remoteId(): EndpointId {
        return FfiConverterTypeEndpointId.lift(
    callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_remote_id(
        it,  _status)
}
    }
    )
    }




    /**
     * Lifted from an optional value, so callers must handle null.
     */
    override fun rtt(): kotlin.ULong? {
        return FfiConverterOptionalULong.lift(
    callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_rtt(
        it,  _status)
}
    }
    )
    }




    /**
     * Synchronous; native errors surface as IrohException through uniffiRustCallWithError.
     */
    @Throws(IrohException::class)
    override fun sendDatagram(
        data: kotlin.ByteArray) {
            callWithHandle {
    uniffiRustCallWithError(IrohException) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_send_datagram(
        it, FfiConverterByteArray.lower(data),  _status)
}
    }
    }




    /**
     * data is lowered inside the callWithHandle block, before the future starts. The void future
     * family is used, so the lift function just yields Unit.
     */
    @Throws(IrohException::class)
    override suspend fun sendDatagramWait(
        data: kotlin.ByteArray) {

        return uniffiRustCallAsync(
        callWithHandle { handle -> UniffiLib.uniffi_iroh_ffi_fn_method_connection_send_datagram_wait(handle, FfiConverterByteArray.lower(data))  },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        IrohException.ErrorHandler,
    )
    }





    /**
     * count is lowered through FfiConverterULong, and native errors surface as IrohException.
     */
    @Throws(IrohException::class)
    override fun setMaxConcurrentBiStreams(
        count: kotlin.ULong) {
            callWithHandle {
    uniffiRustCallWithError(IrohException) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_set_max_concurrent_bi_streams(
        it, FfiConverterULong.lower(count),  _status)
}
    }
    }



    /**
     * Same lowering and error path as setMaxConcurrentBiStreams.
     */
    @Throws(IrohException::class)
    override fun setMaxConcurrentUniStreams(
        count: kotlin.ULong) {
            callWithHandle {
    uniffiRustCallWithError(IrohException) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_set_max_concurrent_uni_streams(
        it, FfiConverterULong.lower(count),  _status)
}
    }
    }



    /**
     * Same lowering and error path as the stream limit setters.
     */
    @Throws(IrohException::class)
    override fun setReceiveWindow(
        count: kotlin.ULong) {
            callWithHandle {
    uniffiRustCallWithError(IrohException) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_set_receive_window(
        it, FfiConverterULong.lower(count),  _status)
}
    }
    }



    /**
     * The native value is lifted into the Side type by FfiConverterTypeSide.
     */
    override fun side(): Side {
        return FfiConverterTypeSide.lift(
    callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_side(
        it,  _status)
}
    }
    )
    }




    /**
     * Lifted through FfiConverterULong like datagramSendBufferSpace.
     */
    override fun stableId(): kotlin.ULong {
        return FfiConverterULong.lift(
    callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_stable_id(
        it,  _status)
}
    }
    )
    }




    /**
     * The snapshot is lifted from one native return value by FfiConverterTypeConnectionStats.
     */
    override fun stats(): ConnectionStats {
        return FfiConverterTypeConnectionStats.lift(
    callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_stats(
        it,  _status)
}
    }
    )
    }




    /**
     * The Kotlin callback is lowered to a native value and handed over with the call. The returned
     * WatchHandle is a separate wrapper from this connection.
     */
    override fun watchPathEvents(
        callback: PathEventCallback): WatchHandle {
            return FfiConverterTypeWatchHandle.lift(
    callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_watch_path_events(
        it, FfiConverterTypePathEventCallback.lower(callback),  _status)
}
    }
    )
    }



    /**
     * Same flow as watchPathEvents, but it lowers a PathChangeCallback.
     */
    override fun watchPaths(
        callback: PathChangeCallback): WatchHandle {
            return FfiConverterTypeWatchHandle.lift(
    callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_watch_paths(
        it, FfiConverterTypePathChangeCallback.lower(callback),  _status)
}
    }
    )
    }



    
    
    companion object
}

/*
 * Wraps a native send-stream handle, stored as a Long, and exposes its operations as suspend
 * functions. Each operation calls callWithHandle, which holds the call counter up while it clones
 * the handle and starts the native method. The native method returns a future, which goes to
 * uniffiRustCallAsync along with the poll, complete and free functions for its result type, a lift
 * converter and an error handler. The counter starts at 1 for the owning reference; destroy or
 * close drops that 1. Whichever decrement reaches zero runs the cleanable, which frees the native
 * handle, and any later call throws IllegalStateException.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class SendStream: Disposable, AutoCloseable, SendStreamInterface
{

    @Suppress("UNUSED_PARAMETER")
    internal constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // Builds an object with handle 0 and no cleanable: destroy then frees nothing, and any method
    // call fails in uniffiCloneHandle with InternalException.
    internal constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Holds 1 for the owning reference plus 1 per call in progress. Example: two calls running
    // gives 3; destroy drops it to 2, the calls finish to 1 and then 0, and the second call to
    // finish runs the clean.
    private val callCounter: AtomicLong = AtomicLong(1L)

    // Freeing is deferred while calls are in progress; whichever decrement reaches zero, here or
    // in callWithHandle, performs it.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement aligns with the AtomicLong initializer in our constructor.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Repeated or concurrent close calls are harmless, because destroy itself lets only the first
    // caller drop the owning count.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Runs block with a cloned handle while the counter is held above zero. This keeps the stored
    // handle from being freed during the clone and the native call. The block's return value is
    // passed straight back.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means the owning count was dropped and the last call has finished, so the
            // handle has been, or is being, freed.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refuses to increment past Long.MAX_VALUE, so the counter cannot wrap around to a
            // negative value.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The clone is taken inside the guarded region, because cloning reads the stored
            // handle, which must still be valid.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // cleanable is null only for NoHandle objects; for them the safe call skips
                // cleaning.
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // A zero handle marks a NoHandle object, which has nothing native to free.
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            val status = UniffiRustCallStatus()
            // Any failure of the free call is reported through status and checked with the null
            // error handler.
            UniffiLib.uniffi_iroh_ffi_fn_free_sendstream(handle, status);
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    // Public and unguarded by the counter. Called outside callWithHandle, it can race with destroy
    // freeing the handle.
    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        // Call the FFI function to do the cloning.
        val status = UniffiRustCallStatus()
        val rval = UniffiLib.uniffi_iroh_ffi_fn_clone_sendstream(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return rval
    }

    @Throws(IrohException::class)
    override suspend fun finish()
    {
        // callWithHandle runs to completion while the arguments are evaluated, so the counter
        // guards only the start of the native call. Waiting on the returned future happens after
        // the count has been released.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_finish(
                    it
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

    // Uses the null error handler and declares no IrohException. The string comes back in a Rust
    // buffer and is lifted with FfiConverterString.
    override suspend fun id(): String
    {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_id(
                    it
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterString.lift(it) },
            
            // Error FFI converter
            UniffiNullRustCallStatusErrorHandler,
            
        )
    }

    @Throws(IrohException::class)
    override suspend fun priority(): Int
    {
        // The i32 future result is converted to Int with FfiConverterInt.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_priority(
                    it
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_i32(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_i32(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_i32(future) },
            // lift function
            { FfiConverterInt.lift(it) },
            
            // Error FFI converter
            IrohException.ErrorHandler,
            
        )
    }

    @Throws(IrohException::class)
    override suspend fun reset(errorCode: kotlin.ULong)
    {
        return uniffiRustCallAsync(
            callWithHandle {
                // errorCode is lowered from ULong for the native call; the void future result
                // lifts to Unit.
                UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_reset(
                    it, FfiConverterULong.lower(errorCode)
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

    @Throws(IrohException::class)
    override suspend fun setPriority(p: Int)
    {
        // p is lowered with FfiConverterInt before the call. Completion carries no value, only a
        // possible IrohException.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_set_priority(
                    it, FfiConverterInt.lower(p)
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

    @Throws(IrohException::class)
    override suspend fun stopped(): kotlin.ULong?
    {
        // The optional result travels in a Rust buffer rather than as a u64 future, so
        // FfiConverterOptionalULong can decode it to null.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_stopped(
                    it
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalULong.lift(it) },
            
            // Error FFI converter
            IrohException.ErrorHandler,
            
        )
    }

    @Throws(IrohException::class)
    override suspend fun write(buf: kotlin.ByteArray): kotlin.ULong
    {
        // buf is lowered into a native byte buffer. The u64 future result is returned to the
        // caller as a ULong.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_write(
                    it, FfiConverterByteArray.lower(buf)
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterULong.lift(it) },
            
            // Error FFI converter
            IrohException.ErrorHandler,
            
        )
    }

    // Writes the whole buffer
    @Throws(IrohException::class)
    override suspend fun writeAll(buf: kotlin.ByteArray)
    {
        // Same input lowering as write, but it uses the void future, so the caller receives no
        // count.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_write_all(
                    it, FfiConverterByteArray.lower(buf)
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

    companion object

}

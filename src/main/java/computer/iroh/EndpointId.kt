/*
 * Wraps a native endpoint id that is held by a numeric handle, and answers every member through
 * native calls. Each instance method goes through callWithHandle. It raises a shared call counter,
 * hands the block a fresh clone of the handle, then lowers the counter again. destroy removes the
 * counter's starting 1 once, and whichever decrement reaches zero runs the cleaner, so the native
 * object is freed only after the last running call ends. The companion builds new instances from
 * bytes or text.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class EndpointId: Disposable, AutoCloseable, EndpointIdInterface
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // Registering with the cleaner lets the native id be freed once this wrapper becomes
        // unreachable, or earlier when clean() is called after the counter hits zero.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A zero handle marks a placeholder with no native object: its clean action returns early
        // and uniffiCloneHandle rejects it.
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the wrapper's own reference; each running callWithHandle adds 1 and destroy
    // removes the initial 1.
    private val callCounter: AtomicLong = AtomicLong(1L)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // This reaches zero here only when no call is in flight; otherwise the last call
                // to finish does the cleanup.
                cleanable?.clean()
            }
        }
    }

    /**
     * @suppress
     */
    @Synchronized
    override fun close() {
        // Delegating to destroy means repeated close calls decrement the counter only once.
        this.destroy()
    }

    /**
     * @suppress
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy already ran and no call holds the object, so the handle may
            // already be freed.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // Example: counter 1, a call starts and it becomes 2, destroy runs mid-call and it
            // drops to 1, the call ends and it reaches 0, so cleanup runs in the finally block.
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
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }

            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_iroh_ffi_fn_free_endpointid(handle, status).also {
                    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        // On a live placeholder, every call that reaches callWithHandle fails here with
        // InternalException.
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_iroh_ffi_fn_clone_endpointid(handle, status)
        }
    }

    
    override fun `fmtShort`(): String {
            // lift runs outside callWithHandle, so the result is converted after the counter has
            // already been released.
            return FfiConverterString.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpointid_fmt_short(it,
        
        _status)
}
    }
    )
    }
    
    
    override fun `toBytes`(): ByteArray {
            return FfiConverterByteArray.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpointid_to_bytes(it,
        
        _status)
}
    }
    )
    }
    
    
    // A failed check surfaces as IrohException from uniffiRustCallWithError; success returns
    // nothing.
    @Throws(IrohException::class)override fun `verify`(`message`: ByteArray, `signature`: Signature) {
            callWithHandle {
    uniffiRustCallWithError(IrohException) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpointid_verify(it,
        FfiConverterByteArray.lower(`message`),
        FfiConverterTypeSignature.lower(`signature`),
        _status)
}
    }
    
    }
    
    /**
     * @suppress
     */
    override fun toString(): String {
        return FfiConverterString.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpointid_uniffi_trait_display(it,
        
        _status)
}
    }
    )
    }
    
    /**
     * @suppress
     */
    override operator fun equals(other: Any?): Boolean {
        // A value that is not an EndpointId returns false with no native call; otherwise the
        // comparison is done natively against the lowered other.
        if (other !is EndpointId) return false
        return FfiConverterBoolean.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpointid_uniffi_trait_eq_eq(it,
            FfiConverterTypeEndpointId.lower(other),
            _status)
}
    }
    )
    }
    
    /**
     * @suppress
     */
    override fun hashCode(): Int {
        // The native 64-bit hash is narrowed by toInt(), which keeps only its low 32 bits.
        return FfiConverterULong.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpointid_uniffi_trait_hash(it,
        
        _status)
}
    }
    ).toInt()
    }
    
    public companion object {
        /**
         * Needs no existing handle; invalid bytes raise IrohException, and the native result is
         * lifted into a new wrapper.
         */
        @Throws(IrohException::class)fun `fromBytes`(`bytes`: ByteArray): EndpointId {
            return FfiConverterTypeEndpointId.lift(
    uniffiRustCallWithError(IrohException) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_constructor_endpointid_from_bytes(FfiConverterByteArray.lower(`bytes`),
        _status)
}
    )
    }
        /**
         * Parses text the same way fromBytes builds from bytes, with failures raised as
         * IrohException.
         */
        @Throws(IrohException::class)fun `fromString`(`s`: String): EndpointId {
            return FfiConverterTypeEndpointId.lift(
    uniffiRustCallWithError(IrohException) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_constructor_endpointid_from_string(FfiConverterString.lower(`s`),
        _status)
}
    )
    }
        
    }
    

}

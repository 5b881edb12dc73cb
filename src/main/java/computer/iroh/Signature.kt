package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class Signature: Disposable, AutoCloseable, SignatureInterface
{

    // Registers the native cleanup, so the handle can be freed when this object becomes
    // unreachable even if close() is never called.
    constructor(withHandle: UniffiWithHandle, handle: Handle) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
    * Constructor for the NoHandle variant.
    */
    constructor(noHandle: NoHandle) {
        // A zero handle marks an object with no native side. The cleanup action skips it, and
        // uniffiCloneHandle rejects it.
        this.handle = 0L
        this.cleanable = null
    }

    protected val handle: Handle
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the object's own reference. destroy() drops that one, and each call through
    // callWithHandle holds one more while it runs. The handle is freed only when the count reaches
    // 0.
    private val callCounter = AtomicLong(1L)

    // Calls still running when this is invoked delay the free until the last of them decrements
    // the counter.
    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Handle) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses a new call rather than let the counter wrap to a negative value.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives a cloned handle, not the stored one.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // A nested class rather than a closure, so the cleanable's action
    // does not capture `this`.
    private class UniffiCleanAction(private val handle: Handle) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_iroh_ffi_fn_free_signature(handle, status)
            }
        }
    }

    fun uniffiCloneHandle(): Handle {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_iroh_ffi_fn_clone_signature(handle, status)
        }
    }

    override fun `toBytes`(): kotlin.ByteArray =
        FfiConverterByteArray.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_signature_to_bytes(
        it,  _status)
}
    }
    )
    
    override fun toString(): String = 
        FfiConverterString.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_signature_uniffi_trait_display(
        it,  _status)
}
    }
    ) 
    
    override fun `equals`(`other`: kotlin.Any?): kotlin.Boolean {
        // A non-Signature argument returns false without crossing to native code.
        if (other !is Signature) return false
        return FfiConverterBoolean.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_signature_uniffi_trait_eq_eq(
        it,
        FfiConverterTypeSignature.lower(other),  _status)
}
    }
    )
    }
    
    // The native 64-bit hash is cut to its low 32 bits by toInt(). Equal signatures still give
    // equal results.
    override fun `hashCode`(): kotlin.Int = 
        FfiConverterULong.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_signature_uniffi_trait_hash(
        it,  _status)
}
    }
    ).toInt()
    

    

    companion object {
        // Invalid input surfaces as IrohException through the error handler.
        @Throws(IrohException::class)
        fun `fromBytes`(`bytes`: kotlin.ByteArray): Signature =
        FfiConverterTypeSignature.lift(
    uniffiRustCallWithError(IrohException) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_constructor_signature_from_bytes(
        FfiConverterByteArray.lower(`bytes`),  _status)
}
    )
    

    }
}

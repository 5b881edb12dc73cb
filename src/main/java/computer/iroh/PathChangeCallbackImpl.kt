/*
 * Wraps a native path-change callback handle in a Kotlin object that forwards onChange(paths) to
 * it and frees the handle through a registered clean action. callCounter starts at 1 for the
 * object itself. destroy() removes that 1, each callWithHandle() adds 1 for its duration, and the
 * clean action runs when the count reaches 0. Every native call gets a clone made by
 * uniffiCloneHandle(), while the stored handle goes only to the clean action.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** A PathChangeCallback held by the native side. */
class PathChangeCallbackImpl : Disposable, AutoCloseable, PathChangeCallback {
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
        if (wasDestroyed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) cleanable?.clean()
    }

    @Synchronized
    override fun close() = destroy()

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Zero means the object was destroyed and no call is left, so the handle may already be
        // freed. At Long.MAX_VALUE one more increment would wrap to a negative count, so both
        // cases throw instead.
        do {
            val c = callCounter.get()
            if (c == 0L) throw IllegalStateException("PathChangeCallbackImpl object has already been destroyed")
            if (c == Long.MAX_VALUE) throw IllegalStateException("PathChangeCallbackImpl call counter would overflow")
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            return block(uniffiCloneHandle())
        } finally {
            if (callCounter.decrementAndGet() == 0L) cleanable?.clean()
        }
    }

    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_free_pathchangecallback(handle, it) }
    }

    fun uniffiCloneHandle(): Long = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_clone_pathchangecallback(handle, it) }

    @Throws(IrohException::class)
    override suspend fun onChange(paths: List<PathSnapshot>) = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_pathchangecallback_on_change(it, FfiConverterSequenceTypePathSnapshot.lower(paths)) },
        { f, cb, d -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(f, cb, d) },
        { f, s -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(f, s) },
        { UniffiLib.ffi_iroh_ffi_rust_future_free_void(it) },
        { Unit },
        IrohException.ErrorHandler,
    )
}

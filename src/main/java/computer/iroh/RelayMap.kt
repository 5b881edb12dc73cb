/*
 * Holds a native relay map behind a reference-counted handle and exposes lookup, insertion,
 * removal and listing by URL as synchronous calls. Every method enters callWithHandle(), which
 * counts the call, passes a cloned handle and gives the count back in a finally block. The clean
 * action registered in the constructor frees the stored handle once destroy() has run and no call
 * remains. The companion builds new maps natively and lifts the returned handle into a RelayMap.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** A set of relay servers, keyed by URL. */
class RelayMap : Disposable, AutoCloseable {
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
        do {
            val c = callCounter.get()
            if (c == 0L) throw IllegalStateException("RelayMap object has already been destroyed")
            if (c == Long.MAX_VALUE) throw IllegalStateException("RelayMap call counter would overflow")
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            return block(uniffiCloneHandle())
        } finally {
            if (callCounter.decrementAndGet() == 0L) cleanable?.clean()
        }
    }

    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_free_relaymap(handle, it) }
    }

    fun uniffiCloneHandle(): Long = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_clone_relaymap(handle, it) }

    /**
     * url is lowered with FfiConverterString, and the native answer is lifted with
     * FfiConverterBoolean after the counted section ends.
     */
    fun contains(url: String): Boolean = FfiConverterBoolean.lift(
        callWithHandle { h -> uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_method_relaymap_contains(h, FfiConverterString.lower(url), it) } }
    )

    /**
     * Lifted through FfiConverterOptionalTypeRelayConfig, so when the native side returns no entry
     * the result is null.
     */
    fun get(url: String): RelayConfig? = FfiConverterOptionalTypeRelayConfig.lift(
        callWithHandle { h -> uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_method_relaymap_get(h, FfiConverterString.lower(url), it) } }
    )

    /**
     * The only instance method here that can fail with IrohException; the config is lowered with
     * FfiConverterTypeRelayConfig and the call returns nothing.
     */
    @Throws(IrohException::class)
    fun insert(config: RelayConfig) = callWithHandle { h -> uniffiRustCallWithError(IrohException) { UniffiLib.uniffi_iroh_ffi_fn_method_relaymap_insert(h, FfiConverterTypeRelayConfig.lower(config), it) } }

    fun isEmpty(): Boolean = FfiConverterBoolean.lift(
        callWithHandle { h -> uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_method_relaymap_is_empty(h, it) } }
    )

    /**
     * The size is lifted from the native unsigned 64-bit value into a ULong.
     */
    fun len(): ULong = FfiConverterULong.lift(
        callWithHandle { h -> uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_method_relaymap_len(h, it) } }
    )

    fun remove(url: String): Boolean = FfiConverterBoolean.lift(
        callWithHandle { h -> uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_method_relaymap_remove(h, FfiConverterString.lower(url), it) } }
    )

    /**
     * The native URL list is lifted with FfiConverterSequenceString into a Kotlin List.
     */
    fun urls(): List<String> = FfiConverterSequenceString.lift(
        callWithHandle { h -> uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_method_relaymap_urls(h, it) } }
    )

    companion object {
        fun empty(): RelayMap = FfiConverterTypeRelayMap.lift(uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_constructor_relaymap_empty(it) })

        // Unlike empty(), this can fail: each URL string crosses through
        // FfiConverterSequenceString, and a native error becomes IrohException instead of a
        // RelayMap.
        @Throws(IrohException::class)
        fun fromUrls(urls: List<String>): RelayMap = FfiConverterTypeRelayMap.lift(uniffiRustCallWithError(IrohException) {
            UniffiLib.uniffi_iroh_ffi_fn_constructor_relaymap_from_urls(FfiConverterSequenceString.lower(urls), it)
        })
    }
}

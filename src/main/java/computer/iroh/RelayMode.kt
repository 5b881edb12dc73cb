/*
 * Wraps a native relay-mode value in a reference-counted handle. The companion's constructors call
 * a native constructor and lift the returned handle with FfiConverterTypeRelayMode. The one
 * instance method, relayMap(), goes through callWithHandle(), which counts the call and passes a
 * cloned handle. destroy() drops the object's own count, and the registered clean action frees the
 * stored handle when the count reaches zero.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** How an endpoint uses relays: disabled, default, staging or a custom map. */
class RelayMode : Disposable, AutoCloseable {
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
            if (c == 0L) throw IllegalStateException("RelayMode object has already been destroyed")
            if (c == Long.MAX_VALUE) throw IllegalStateException("RelayMode call counter would overflow")
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            return block(uniffiCloneHandle())
        } finally {
            if (callCounter.decrementAndGet() == 0L) cleanable?.clean()
        }
    }

    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_free_relaymode(handle, it) }
    }

    fun uniffiCloneHandle(): Long = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_clone_relaymode(handle, it) }

    /**
     * The optional lift turns a native absent value into null; otherwise a RelayMap is lifted
     * through FfiConverterOptionalTypeRelayMap.
     */
    fun relayMap(): RelayMap? = FfiConverterOptionalTypeRelayMap.lift(
        callWithHandle { h -> uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_method_relaymode_relay_map(h, it) } }
    )

    companion object {
        // The map is lowered with FfiConverterTypeRelayMap, and the call uses uniffiRustCall
        // without an IrohException handler, unlike customFromUrls().
        fun custom(map: RelayMap): RelayMode = FfiConverterTypeRelayMode.lift(uniffiRustCall {
            UniffiLib.uniffi_iroh_ffi_fn_constructor_relaymode_custom(FfiConverterTypeRelayMap.lower(map), it)
        })

        // Each URL crosses through FfiConverterSequenceString, and a native error becomes
        // IrohException rather than a RelayMode.
        @Throws(IrohException::class)
        fun customFromUrls(urls: List<String>): RelayMode = FfiConverterTypeRelayMode.lift(uniffiRustCallWithError(IrohException) {
            UniffiLib.uniffi_iroh_ffi_fn_constructor_relaymode_custom_from_urls(FfiConverterSequenceString.lower(urls), it)
        })

        // defaultMode(), disabled() and staging() take no arguments, and each lifts the handle
        // from its own native constructor.
        fun defaultMode(): RelayMode = FfiConverterTypeRelayMode.lift(uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_constructor_relaymode_default_mode(it) })

        fun disabled(): RelayMode = FfiConverterTypeRelayMode.lift(uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_constructor_relaymode_disabled(it) })

        fun staging(): RelayMode = FfiConverterTypeRelayMode.lift(uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_constructor_relaymode_staging(it) })
    }
}

/*
 * Wraps a native endpoint address: an endpoint id plus an optional relay URL and a list of direct
 * addresses. It is either built natively from Kotlin values or received as a handle. The public
 * constructor lowers its arguments, lets the native side build the address, and passes the
 * returned handle to the internal constructor. The accessors then read the parts back through
 * callWithHandle, using the same counted-handle lifecycle as the other wrapped objects.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** An endpoint's id with its relay URL and direct addresses. */
class EndpointAddr : Disposable, AutoCloseable {
    @Suppress("UNUSED_PARAMETER")
    internal constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action holds only the handle, so it does not keep this object reachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /** Throws IrohException when a direct address does not parse. */
    @Throws(IrohException::class)
    constructor(id: EndpointId, relayUrl: String?, directAddresses: List<String>) : this(UniffiWithHandle,
        uniffiRustCallWithError(IrohException) {
            // The id is lowered as a cloned handle, so the caller's EndpointId stays usable. The
            // relay URL goes as an optional string and the addresses as a counted string list.
            UniffiLib.uniffi_iroh_ffi_fn_constructor_endpointaddr_new(FfiConverterTypeEndpointId.lower(id),
                FfiConverterOptionalString.lower(relayUrl), FfiConverterSequenceString.lower(directAddresses), it)
        })

    private val handle: Long
    private val cleanable: UniffiCleaner.Cleanable?
    private val wasDestroyed = AtomicBoolean(false)
    // 1 for the object's own reference (given up by destroy()), plus 1 per call in flight.
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // Repeated destroy() or close() calls do nothing after the first.
        if (wasDestroyed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) cleanable?.clean()
    }

    @Synchronized
    override fun close() = destroy()

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        do {
            val c = callCounter.get()
            if (c == 0L) throw IllegalStateException("EndpointAddr object has already been destroyed")
            if (c == Long.MAX_VALUE) throw IllegalStateException("EndpointAddr call counter would overflow")
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            // The native accessor receives its own clone of the handle.
            return block(uniffiCloneHandle())
        } finally {
            if (callCounter.decrementAndGet() == 0L) cleanable?.clean()
        }
    }

    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_free_endpointaddr(handle, it) }
    }

    fun uniffiCloneHandle(): Long = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_clone_endpointaddr(handle, it) }

    fun id(): EndpointId = FfiConverterTypeEndpointId.lift(
        callWithHandle { h -> uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_method_endpointaddr_id(h, it) } }
    )

    /**
     * A null result means the address has no relay URL.
     */
    fun relayUrl(): String? = FfiConverterOptionalString.lift(
        callWithHandle { h -> uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_method_endpointaddr_relay_url(h, it) } }
    )

    /**
     * Each call reads a fresh list out of a native buffer, so changing that list has no effect on
     * this address.
     */
    fun directAddresses(): List<String> = FfiConverterSequenceString.lift(
        callWithHandle { h -> uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_method_endpointaddr_direct_addresses(h, it) } }
    )
}

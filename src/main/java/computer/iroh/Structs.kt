/*
 * Declares the JNA callback types and struct layouts exchanged with the native library for
 * callbacks and foreign futures. Each vtable struct carries function pointers for free, clone and
 * the interface's methods in a fixed order. Each future result pairs a return value with a
 * UniffiRustCallStatus. Every struct has a ByValue subclass for passing it by value rather than by
 * pointer.
 */
package computer.iroh

import com.sun.jna.Callback
import com.sun.jna.Structure

/**
 * Native code calls this to wake a parked poll. data is the handle uniffiRustCallAsync stored in
 * uniffiContinuationHandleMap, and pollResult is the value the loop compares against
 * UNIFFI_RUST_FUTURE_POLL_READY.
 */
interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long, pollResult: Byte)
}

/**
 * Native code calls this with a Long object handle, the same key form UniffiHandleMap hands out.
 */
internal interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long)
}

internal interface UniffiForeignFutureDroppedCallback : Callback {
    fun callback(handle: Long)
}

/**
 * Delivers a void foreign-future result by value. callbackData identifies the waiting call, and
 * the outcome is carried only in the embedded status.
 */
internal interface UniffiForeignFutureCompleteVoid : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultVoid.UniffiByValue)
}

/**
 * Field order matters for the JNA layout: handle comes first, then the free callback pointer.
 */
@Structure.FieldOrder("handle", "free")
internal class UniffiForeignFutureDroppedCallbackStruct(
    @JvmField var handle: Long = 0,
    @JvmField var free: UniffiForeignFutureDroppedCallback? = null,
) : Structure() {
    /**
     * Copies both fields from other and then calls write(). JNA needs write() to push the
     * Java-side field values into the struct's native memory; without it, native code would still
     * see the old values.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureDroppedCallbackStruct) {
        handle = other.handle
        free = other.free
        write()
    }
}

/**
 * The default status is a fresh struct whose code is 0, that is UNIFFI_CALL_SUCCESS, so an unset
 * result reads as success.
 */
@Structure.FieldOrder("uniffiCallStatus")
internal open class UniffiForeignFutureResultVoid(
    @JvmField var uniffiCallStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(uniffiCallStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) :
        UniffiForeignFutureResultVoid(uniffiCallStatus), Structure.ByValue
}

/**
 * returnValue comes before the status, so in memory the value sits ahead of the call status. The
 * F64, I16 and I32 variants below follow the same layout with a different value type.
 */
@Structure.FieldOrder("returnValue", "uniffiCallStatus")
internal open class UniffiForeignFutureResultF32(
    @JvmField var returnValue: Float = 0.0f,
    @JvmField var uniffiCallStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(returnValue: Float = 0.0f, uniffiCallStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) :
        UniffiForeignFutureResultF32(returnValue, uniffiCallStatus), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "uniffiCallStatus")
internal open class UniffiForeignFutureResultF64(
    @JvmField var returnValue: Double = 0.0,
    @JvmField var uniffiCallStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(returnValue: Double = 0.0, uniffiCallStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) :
        UniffiForeignFutureResultF64(returnValue, uniffiCallStatus), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "uniffiCallStatus")
internal open class UniffiForeignFutureResultI16(
    @JvmField var returnValue: Short = 0,
    @JvmField var uniffiCallStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(returnValue: Short = 0, uniffiCallStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) :
        UniffiForeignFutureResultI16(returnValue, uniffiCallStatus), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "uniffiCallStatus")
internal open class UniffiForeignFutureResultI32(
    @JvmField var returnValue: Int = 0,
    @JvmField var uniffiCallStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(returnValue: Int = 0, uniffiCallStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) :
        UniffiForeignFutureResultI32(returnValue, uniffiCallStatus), Structure.ByValue
}

/**
 * A vtable laid out as free, clone, then onChange, with all three function pointers defaulting to
 * null.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "onChange")
internal open class UniffiVTableCallbackInterfaceAddrChangeCallback(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onChange: UniffiCallbackInterfaceAddrChangeCallbackMethod0? = null,
) : Structure() {
    class UniffiByValue(uniffiFree: UniffiCallbackInterfaceFree? = null, uniffiClone: UniffiCallbackInterfaceClone? = null, onChange: UniffiCallbackInterfaceAddrChangeCallbackMethod0? = null) :
        UniffiVTableCallbackInterfaceAddrChangeCallback(uniffiFree, uniffiClone, onChange), Structure.ByValue
}

/**
 * Same free, clone, onChange layout as the address-change vtable, with its own method callback
 * type.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "onChange")
internal open class UniffiVTableCallbackInterfaceHomeRelayCallback(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onChange: UniffiCallbackInterfaceHomeRelayCallbackMethod0? = null,
) : Structure() {
    class UniffiByValue(uniffiFree: UniffiCallbackInterfaceFree? = null, uniffiClone: UniffiCallbackInterfaceClone? = null, onChange: UniffiCallbackInterfaceHomeRelayCallbackMethod0? = null) :
        UniffiVTableCallbackInterfaceHomeRelayCallback(uniffiFree, uniffiClone, onChange), Structure.ByValue
}

/**
 * Same three-slot layout again; only the type of the onChange callback differs.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "onChange")
internal open class UniffiVTableCallbackInterfaceNetworkChangeCallback(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onChange: UniffiCallbackInterfaceNetworkChangeCallbackMethod0? = null,
) : Structure() {
    class UniffiByValue(uniffiFree: UniffiCallbackInterfaceFree? = null, uniffiClone: UniffiCallbackInterfaceClone? = null, onChange: UniffiCallbackInterfaceNetworkChangeCallbackMethod0? = null) :
        UniffiVTableCallbackInterfaceNetworkChangeCallback(uniffiFree, uniffiClone, onChange), Structure.ByValue
}

/**
 * Same three-slot layout, with the path-change method type in the onChange slot.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "onChange")
internal open class UniffiVTableCallbackInterfacePathChangeCallback(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onChange: UniffiCallbackInterfacePathChangeCallbackMethod0? = null,
) : Structure() {
    class UniffiByValue(uniffiFree: UniffiCallbackInterfaceFree? = null, uniffiClone: UniffiCallbackInterfaceClone? = null, onChange: UniffiCallbackInterfacePathChangeCallbackMethod0? = null) :
        UniffiVTableCallbackInterfacePathChangeCallback(uniffiFree, uniffiClone, onChange), Structure.ByValue
}

/**
 * Same layout, except that the third slot is onEvent.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "onEvent")
internal open class UniffiVTableCallbackInterfacePathEventCallback(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onEvent: UniffiCallbackInterfacePathEventCallbackMethod0? = null,
) : Structure() {
    class UniffiByValue(uniffiFree: UniffiCallbackInterfaceFree? = null, uniffiClone: UniffiCallbackInterfaceClone? = null, onEvent: UniffiCallbackInterfacePathEventCallbackMethod0? = null) :
        UniffiVTableCallbackInterfacePathEventCallback(uniffiFree, uniffiClone, onEvent), Structure.ByValue
}

/**
 * The third slot is apply; this vtable is handed over through
 * uniffi_iroh_ffi_fn_init_callback_vtable_preset.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "apply")
internal open class UniffiVTableCallbackInterfacePreset(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var apply: UniffiCallbackInterfacePresetMethod0? = null,
) : Structure() {
    class UniffiByValue(uniffiFree: UniffiCallbackInterfaceFree? = null, uniffiClone: UniffiCallbackInterfaceClone? = null, apply: UniffiCallbackInterfacePresetMethod0? = null) :
        UniffiVTableCallbackInterfacePreset(uniffiFree, uniffiClone, apply), Structure.ByValue
}

/**
 * The third slot is create; this vtable is handed over through
 * uniffi_iroh_ffi_fn_init_callback_vtable_protocolcreator.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "create")
internal open class UniffiVTableCallbackInterfaceProtocolCreator(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var create: UniffiCallbackInterfaceProtocolCreatorMethod0? = null,
) : Structure() {
    class UniffiByValue(uniffiFree: UniffiCallbackInterfaceFree? = null, uniffiClone: UniffiCallbackInterfaceClone? = null, create: UniffiCallbackInterfaceProtocolCreatorMethod0? = null) :
        UniffiVTableCallbackInterfaceProtocolCreator(uniffiFree, uniffiClone, create), Structure.ByValue
}

/**
 * The only vtable here with four slots. After free and clone come accept and then shutdown, in
 * that order, matching the native table.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "accept", "shutdown")
internal open class UniffiVTableCallbackInterfaceProtocolHandler(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var accept: UniffiCallbackInterfaceProtocolHandlerMethod0? = null,
    @JvmField var shutdown: UniffiCallbackInterfaceProtocolHandlerMethod1? = null,
) : Structure() {
    class UniffiByValue(uniffiFree: UniffiCallbackInterfaceFree? = null, uniffiClone: UniffiCallbackInterfaceClone? = null, accept: UniffiCallbackInterfaceProtocolHandlerMethod0? = null, shutdown: UniffiCallbackInterfaceProtocolHandlerMethod1? = null) :
        UniffiVTableCallbackInterfaceProtocolHandler(uniffiFree, uniffiClone, accept, shutdown), Structure.ByValue
}

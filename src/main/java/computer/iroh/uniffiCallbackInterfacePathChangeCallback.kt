/*
 * Routes native PathChangeCallback calls, each carrying a serialized list of path snapshots, to
 * the Kotlin object registered under the given handle. register hands the native library a vtable
 * of free, clone and onChange, and it must be called before any of them can be reached. onChange
 * runs the object's onChange in a GlobalScope coroutine and reports success or failure through the
 * completion callback once it finishes, while the native call itself returns right after
 * launching. Handle lifetimes live in FfiConverterTypePathChangeCallback.handleMap: free removes
 * an entry and clone returns the handle produced by the map.
 */
package computer.iroh

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

public object uniffiCallbackInterfacePathChangeCallback {
    internal var vtable: UniffiVTableCallbackInterfacePathChangeCallback.UniffiByValue =
        UniffiVTableCallbackInterfacePathChangeCallback.UniffiByValue(
            uniffiFree,
            uniffiClone,
            onChange,
        )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_iroh_ffi_fn_init_callback_vtable_pathchangecallback(vtable)
    }

    internal object onChange: UniffiCallbackInterfacePathChangeCallbackMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `paths`: RustBuffer.ByValue,
            `uniffiFutureCallback`: UniffiForeignFutureCompleteVoid,
            `uniffiCallbackData`: Long,
            `uniffiOutDroppedCallback`: UniffiForeignFutureDroppedCallbackStruct
        ) {
            val uniffiObj = FfiConverterTypePathChangeCallback.handleMap.get(uniffiHandle)
            // The buffer is lifted inside the suspend lambda, so decoding runs on the coroutine,
            // and an Exception thrown while lifting is reported the same way as one thrown by
            // onChange.
            val makeCall = suspend { 
                uniffiObj.`onChange`(
                    FfiConverterSequenceTypePathSnapshot.lift(`paths`)
                )
            }
            val launchResult = GlobalScope.launch {
                try {
                    makeCall()
                } catch(e: Exception) {
                    // A typed CallbackException goes back as UNIFFI_CALL_ERROR with its lowered
                    // form; anything else goes back as UNIFFI_CALL_UNEXPECTED_ERROR with
                    // e.toString() lowered as a string.
                    when(e) {
                        is CallbackException ->
                        uniffiFutureCallback.`callback`(
                            uniffiCallbackData,
                            UniffiForeignFutureResultVoid.UniffiByValue(
                                UniffiRustCallStatus.create(
                                    UNIFFI_CALL_ERROR,
                                    FfiConverterTypeCallbackError.lower(e)
                                )
                            )
                        )
                        else ->
                        uniffiFutureCallback.`callback`(
                            uniffiCallbackData,
                            UniffiForeignFutureResultVoid.UniffiByValue(
                                UniffiRustCallStatus.create(
                                    UNIFFI_CALL_UNEXPECTED_ERROR,
                                    FfiConverterString.lower(e.toString())
                                )
                            )
                        )
                    }
                    // Leaving the coroutine here keeps a failed call from also being reported as a
                    // success.
                    return@launch
                }
                val uniffiResult = UniffiForeignFutureResultVoid.UniffiByValue(
                    UniffiRustCallStatus.ByValue()
                )
                // Copies the success struct's fields into its native memory before the completion
                // callback receives it.
                uniffiResult.write()
                uniffiFutureCallback.`callback`(
                    uniffiCallbackData,
                    uniffiResult
                )
            }
            // The Job is stored under a new handle, and that handle is written into the
            // out-parameter together with uniffiForeignFutureDroppedCallbackImpl, so the native
            // side holds a key to this running call.
            val uniffiForeignFuture = uniffiForeignFutureHandleMap.insert(launchResult)
            uniffiOutDroppedCallback.`uniffiSetValue`(
                UniffiForeignFutureDroppedCallbackStruct(
                    uniffiForeignFuture,
                    uniffiForeignFutureDroppedCallbackImpl,
                )
            )
        }
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypePathChangeCallback.handleMap.remove(handle)
        }
    }

    internal object uniffiClone: UniffiCallbackInterfaceClone {
        @Throws(InternalException::class)
        override fun callback(handle: Long): Long {
            return FfiConverterTypePathChangeCallback.handleMap.clone(handle)
        }
    }
}

/*
 * Lets native code call a Kotlin PathEventCallback and get its result back asynchronously. onEvent
 * looks up the Kotlin object by handle, runs its suspend onEvent in a coroutine and reports
 * success or failure through the future-completion callback Rust supplied. uniffiClone and
 * uniffiFree manage handle references in the same handleMap. All three are bundled into vtable,
 * which register hands to the library.
 */
package computer.iroh

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object uniffiCallbackInterfacePathEventCallback {
    internal object onEvent : UniffiCallbackInterfacePathEventCallbackMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `event`: RustBuffer.ByValue,
            `uniffiFutureCallback`: UniffiForeignFutureCompleteVoid,
            `uniffiCallbackData`: Long,
            `uniffiOutDroppedCallback`: UniffiForeignFutureDroppedCallbackStruct,
        ) {
            // The handle must already be in handleMap, through lowering or uniffiClone; this is
            // the object whose onEvent runs.
            val uniffiObj = FfiConverterTypePathEventCallback.handleMap.get(uniffiHandle)
            // Lifting the event happens inside the suspend block, so it runs in the coroutine
            // rather than on the calling thread.
            val makeCall = suspend {
                uniffiObj.`onEvent`(
                FfiConverterTypePathEvent.lift(`event`)
                )
            }

            // An empty call status means success; write() stores the struct's fields before it
            // goes to the completion callback.
            val uniffiHandleSuccess = { _: Unit -> 
                val uniffiResult = UniffiForeignFutureResultVoid.UniffiByValue(
                    UniffiRustCallStatus.ByValue()
                )
                uniffiResult.write()
                `uniffiFutureCallback`.callback(
                    `uniffiCallbackData`,
                    uniffiResult
                )
            }
            // The error path reuses the status built in the catch block, so its code and payload
            // reach Rust unchanged.
            val uniffiHandleError = { callStatus: UniffiRustCallStatus.ByValue ->
                `uniffiFutureCallback`.callback(
                    `uniffiCallbackData`,
                    UniffiForeignFutureResultVoid.UniffiByValue(
                        callStatus,
                    )
                )
            }

            // GlobalScope launch lets this callback return to Rust at once, while completion is
            // reported later from the coroutine.
            val uniffiJob = GlobalScope.launch {
                val result = try {
                    makeCall()
                } catch(e: Exception) {
                    // A CallbackException becomes UNIFFI_CALL_ERROR with the lowered error as
                    // payload; any other Exception becomes UNIFFI_CALL_UNEXPECTED_ERROR with its
                    // toString text.
                    val uniffiRustCallStatus = when (e) {
                        is CallbackException -> {
                            UniffiRustCallStatus.create(
                                UNIFFI_CALL_ERROR,
                                FfiConverterTypeCallbackError.lower(e))
                        }
                        else -> {
                            UniffiRustCallStatus.create(
                            UNIFFI_CALL_UNEXPECTED_ERROR,
                            FfiConverterString.lower(e.toString()))
                        }
                    }
                    uniffiHandleError(uniffiRustCallStatus)
                    // Leaving the coroutine here means the completion callback fires only once,
                    // with the error and never with success as well.
                    return@launch
                }
                uniffiHandleSuccess(result)
            }

            // The job gets its own handle, which is written with
            // uniffiForeignFutureDroppedCallbackImpl into the out-parameter so native code can
            // refer to this job afterwards.
            val uniffiForeignFuture = uniffiForeignFutureHandleMap.insert(uniffiJob)
            `uniffiOutDroppedCallback`.uniffiSetValue(
                                UniffiForeignFutureDroppedCallbackStruct(
                    uniffiForeignFuture,
                    uniffiForeignFutureDroppedCallbackImpl
                )
            )
            return
        }
    }
    

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(`handle`: Long): Long {
            // Returns a new handle for the same Kotlin object, so each native holder can free its
            // own copy.
            return FfiConverterTypePathEventCallback.handleMap.clone(`handle`)
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(`handle`: Long) {
            // Drops this handle's entry; other handles made by uniffiClone still resolve.
            FfiConverterTypePathEventCallback.handleMap.remove(`handle`)
        }
    }

    /**
     * The arguments go in the order free, clone, onEvent, which has to match the field order of
     * the native vtable struct.
     */
    internal var vtable = UniffiVTableCallbackInterfacePathEventCallback.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onEvent,
        )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_iroh_ffi_fn_init_callback_vtable_patheventcallback(vtable)
    }
}

/*
 * Connects native calls on a NetworkChangeCallback handle to the Kotlin object stored under that
 * handle in FfiConverterTypeNetworkChangeCallback.handleMap. register passes the native library a
 * vtable holding free, clone and onChange, and it must run before the native side can reach any of
 * them. onChange does not wait for the user code: it launches a coroutine and returns, and the
 * outcome reaches the native side later through the completion callback it was given. The
 * coroutine's Job is kept in uniffiForeignFutureHandleMap under a handle that goes back to the
 * native side through an out-parameter.
 */
package computer.iroh

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

public object uniffiCallbackInterfaceNetworkChangeCallback {
    internal var vtable: UniffiVTableCallbackInterfaceNetworkChangeCallback.UniffiByValue =
        UniffiVTableCallbackInterfaceNetworkChangeCallback.UniffiByValue(
            uniffiFree,
            uniffiClone,
            onChange,
        )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_iroh_ffi_fn_init_callback_vtable_networkchangecallback(vtable)
    }

    internal object onChange: UniffiCallbackInterfaceNetworkChangeCallbackMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `uniffiFutureCallback`: UniffiForeignFutureCompleteVoid,
            `uniffiCallbackData`: Long,
            `uniffiOutDroppedCallback`: UniffiForeignFutureDroppedCallbackStruct
        ) {
            // The handle is resolved on the calling thread, before the coroutine starts, so the
            // lambda captures the object itself rather than the handle.
            val uniffiObj = FfiConverterTypeNetworkChangeCallback.handleMap.get(uniffiHandle)
            val makeCall = suspend { 
                uniffiObj.`onChange`(
                )
            }
            // The returned Job is the only reference kept to this coroutine, since GlobalScope
            // ties it to no caller scope.
            val launchResult = GlobalScope.launch {
                try {
                    makeCall()
                } catch(e: Exception) {
                    // A CallbackException is lowered as a typed error with UNIFFI_CALL_ERROR; any
                    // other Exception becomes UNIFFI_CALL_UNEXPECTED_ERROR carrying only its
                    // toString text, and Throwables that are not Exception are not caught here.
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
                    // Returning here skips the success report below, so a failed call does not
                    // also report success.
                    return@launch
                }
                // A default call status stands for success.
                val uniffiResult = UniffiForeignFutureResultVoid.UniffiByValue(
                    UniffiRustCallStatus.ByValue()
                )
                // Copies the struct's fields into its native memory before it is handed to the
                // completion callback.
                uniffiResult.write()
                uniffiFutureCallback.`callback`(
                    uniffiCallbackData,
                    uniffiResult
                )
            }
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
            FfiConverterTypeNetworkChangeCallback.handleMap.remove(handle)
        }
    }

    internal object uniffiClone: UniffiCallbackInterfaceClone {
        @Throws(InternalException::class)
        override fun callback(handle: Long): Long {
            return FfiConverterTypeNetworkChangeCallback.handleMap.clone(handle)
        }
    }
}

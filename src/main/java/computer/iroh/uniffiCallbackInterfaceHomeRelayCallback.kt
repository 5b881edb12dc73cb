/*
 * Lets native code call a Kotlin HomeRelayCallback through a table of free, clone and onChange
 * entries that register passes to the library. Kotlin objects are reached by Long handles kept in
 * FfiConverterTypeHomeRelayCallback.handleMap, which the clone and free entries copy and remove.
 * onChange resolves the handle and starts a coroutine that turns the relay URL buffer into a list
 * of strings and calls the object. It then reports success or an error status through the
 * completion callback, while the native side keeps a handle to the running Job.
 */
package computer.iroh

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object uniffiCallbackInterfaceHomeRelayCallback {
    internal object onChange : UniffiCallbackInterfaceHomeRelayCallbackMethod0 {
        override fun callback(
            uniffiHandle: Long,
            relayUrls: RustBuffer.ByValue,
            uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
            uniffiCallbackData: Long,
            uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,

        ) {
            val uniffiObj = FfiConverterTypeHomeRelayCallback.handleMap.get(uniffiHandle)
            // relayUrls is a RustBuffer lifted by FfiConverterSequenceString inside the suspend
            // block, so a malformed buffer surfaces in the catch below rather than on the calling
            // thread.
            val makeCall = suspend {
                uniffiObj.`onChange`(
                    FfiConverterSequenceString.lift(relayUrls),
                )
            }

            // The success path writes an empty status struct and passes uniffiCallbackData through
            // unchanged.
            val uniffiHandleSuccess = { _: Unit ->
                // Unit return type means we don't need to lift anything
                val uniffiResult = UniffiForeignFutureResultVoid.UniffiByValue(
                    UniffiRustCallStatus.ByValue()
                )
                uniffiResult.write()
                uniffiFutureCallback.callback(uniffiCallbackData, uniffiResult)
            }

            val uniffiHandleError = { status: UniffiRustCallStatus.ByValue ->
                val uniffiResult = UniffiForeignFutureResultVoid.UniffiByValue(
                    status
                )
                uniffiFutureCallback.callback(uniffiCallbackData, uniffiResult)
            }

            // launch returns at once, so this callback finishes before onChange has run. The
            // outcome arrives only through uniffiFutureCallback.
            val job = GlobalScope.launch {
                val result = try {
                    makeCall()
                } catch (e: Exception) {
                    // CallbackException becomes UNIFFI_CALL_ERROR with the lowered error. Any
                    // other Exception, for example an IllegalArgumentException, becomes
                    // UNIFFI_CALL_UNEXPECTED_ERROR carrying its toString text.
                    if (e is CallbackException) {
                        // Status 1: an error declared by the callback interface
                        uniffiHandleError(
                            UniffiRustCallStatus.create(
                                UNIFFI_CALL_ERROR,
                                FfiConverterTypeCallbackError.lower(e)
                            )
                        )
                    } else {
                        // Status 2: an unexpected error, passed on as its text
                        uniffiHandleError(
                            UniffiRustCallStatus.create(
                                UNIFFI_CALL_UNEXPECTED_ERROR,
                                FfiConverterString.lower(e.toString())
                            )
                        )
                    }
                    // Without this return the success reporter would also run, invoking the
                    // completion callback a second time.
                    return@launch
                }
                uniffiHandleSuccess(result)
            }
            // Storing the Job gives native code a Long it can later pass to
            // uniffiForeignFutureDroppedCallbackImpl.
            val uniffiForeignFuture = uniffiForeignFutureHandleMap.insert(job)
            uniffiOutDroppedCallback.uniffiSetValue(
                UniffiForeignFutureDroppedCallbackStruct(
                    uniffiForeignFuture,
                    uniffiForeignFutureDroppedCallbackImpl
                )
            )
        }
    }

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        @Throws(InternalException::class)
        override fun callback(
            handle: Long,

            ): Long {
            // The result of handleMap.clone is handed back as the handle for the native side's
            // copy of the same callback object.
            return FfiConverterTypeHomeRelayCallback.handleMap.clone(handle)
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Removes the handle's entry from the handleMap that onChange looks objects up in.
            FfiConverterTypeHomeRelayCallback.handleMap.remove(handle)
        }
    }

    // The VTable for this interface
    internal var vtable = UniffiVTableCallbackInterfaceHomeRelayCallback.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onChange,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        // Passes the vtable by value, with its entries in the order free, clone, onChange. Native
        // code can reach the entries only after this call.
        lib.uniffi_iroh_ffi_fn_init_callback_vtable_homerelaycallback(vtable)
    }
}

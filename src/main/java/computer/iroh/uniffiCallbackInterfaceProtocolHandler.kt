/*
 * Lets native code drive a Kotlin ProtocolHandler through a vtable of callbacks, which register
 * passes to the library. For accept and shutdown, the handle is looked up in
 * FfiConverterTypeProtocolHandler.handleMap and the suspend method runs in a GlobalScope
 * coroutine. The outcome goes back through the supplied completion callback along with the
 * caller's data value. The launched job is stored in uniffiForeignFutureHandleMap, and its handle,
 * paired with the drop callback, is written to the out struct so native code can cancel the job.
 * uniffiClone and uniffiFree keep the handle map in step with native references.
 */
package computer.iroh

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object uniffiCallbackInterfaceProtocolHandler {

    internal object `accept`: UniffiCallbackInterfaceProtocolHandlerMethod0 {
        override fun callback(`uniffiHandle`: Long, `conn`: Long, 
            uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
            uniffiCallbackData: Long,
            uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
        ) {
            // The object is looked up synchronously, before any coroutine starts.
            val uniffiObj = FfiConverterTypeProtocolHandler.handleMap.get(uniffiHandle)
            // The call is wrapped unevaluated so that it runs inside the coroutine, and the
            // connection handle is lifted only then.
            val makeCall = suspend {
                uniffiObj.`accept`(
                    FfiConverterTypeConnection.lift(`conn`),
                )
            }

            // A default ByValue call status signals success, and write() copies the fields into
            // native memory before the struct is passed across.
            val uniffiHandleSuccess = { returnValue: kotlin.Unit ->
                val uniffiResult = UniffiForeignFutureResultVoid.UniffiByValue(
                    uniffiCallStatus = UniffiRustCallStatus.ByValue(),
                )
                uniffiResult.write()
                uniffiFutureCallback.callback(uniffiCallbackData, uniffiResult)
            }

            val uniffiHandleError = { callStatus: UniffiRustCallStatus.ByValue ->
                uniffiFutureCallback.callback(uniffiCallbackData, UniffiForeignFutureResultVoid.UniffiByValue(
                    uniffiCallStatus = callStatus,
                ))
            }

            // launch returns at once, so callback returns to native code before the handler
            // finishes, and completion arrives later through uniffiFutureCallback.
            val uniffiJob = GlobalScope.launch {
                // Status 1 carries a lowered CallbackException, status 2 an unexpected error message
                try {
                    uniffiHandleSuccess(makeCall())
                } catch(e: kotlin.Exception) {
                    if (e is CallbackException) {
                        uniffiHandleError(UniffiRustCallStatus.create(UNIFFI_CALL_ERROR, FfiConverterTypeCallbackError.lower(e)))
                    } else {
                        uniffiHandleError(UniffiRustCallStatus.create(UNIFFI_CALL_UNEXPECTED_ERROR, FfiConverterString.lower(e.toString())))
                    }
                }
            }

            // Storing the job yields the handle that the drop callback later uses to find and
            // cancel it.
            val uniffiForeignFuture = uniffiForeignFutureHandleMap.insert(uniffiJob)
            uniffiOutDroppedCallback.uniffiSetValue(UniffiForeignFutureDroppedCallbackStruct(
                handle = uniffiForeignFuture,
                free = uniffiForeignFutureDroppedCallbackImpl,
            ))
        }
    }
    
    internal object `shutdown`: UniffiCallbackInterfaceProtocolHandlerMethod1 {
        override fun callback(`uniffiHandle`: Long, 
            uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
            uniffiCallbackData: Long,
            uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
        ) {
            val uniffiObj = FfiConverterTypeProtocolHandler.handleMap.get(uniffiHandle)
            val makeCall = suspend {
                uniffiObj.`shutdown`(
                )
            }

            val uniffiHandleSuccess = { returnValue: kotlin.Unit ->
                val uniffiResult = UniffiForeignFutureResultVoid.UniffiByValue(
                    uniffiCallStatus = UniffiRustCallStatus.ByValue(),
                )
                uniffiResult.write()
                uniffiFutureCallback.callback(uniffiCallbackData, uniffiResult)
            }

            val uniffiHandleError = { callStatus: UniffiRustCallStatus.ByValue ->
                uniffiFutureCallback.callback(uniffiCallbackData, UniffiForeignFutureResultVoid.UniffiByValue(
                    uniffiCallStatus = callStatus,
                ))
            }

            val uniffiJob = GlobalScope.launch {
                // Status 2 marks an unexpected error
                try {
                    uniffiHandleSuccess(makeCall())
                } catch(e: kotlin.Exception) {
                    // shutdown declares no error type, so every exception, CallbackException
                    // included, is reported with its toString text.
                    uniffiHandleError(UniffiRustCallStatus.create(UNIFFI_CALL_UNEXPECTED_ERROR, FfiConverterString.lower(e.toString())))
                }
            }

            val uniffiForeignFuture = uniffiForeignFutureHandleMap.insert(uniffiJob)
            uniffiOutDroppedCallback.uniffiSetValue(UniffiForeignFutureDroppedCallbackStruct(
                handle = uniffiForeignFuture,
                free = uniffiForeignFutureDroppedCallbackImpl,
            ))
        }
    }
    

    
    @Suppress("UNUSED_PARAMETER")
    internal object `uniffiClone`: UniffiCallbackInterfaceClone {
        @Throws(InternalException::class)
        override fun callback(handle: Long): Long {
            // The result of handleMap.clone is handed back to native code for its extra reference.
            return FfiConverterTypeProtocolHandler.handleMap.clone(handle)
        }
    }
    
    @Suppress("UNUSED_PARAMETER")
    internal object `uniffiFree`: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Runs when native code releases a reference, removing the entry under that handle.
            FfiConverterTypeProtocolHandler.handleMap.remove(handle)
        }
    }
    
    /**
     * The arguments are positional, so their order decides which callback fills each vtable slot.
     */
    internal var vtable = UniffiVTableCallbackInterfaceProtocolHandler.UniffiByValue(
        `uniffiFree`,
        `uniffiClone`,
        `accept`,
        `shutdown`,
    )

    internal fun register(lib: UniffiLib) {
        lib.`uniffi_iroh_ffi_fn_init_callback_vtable_protocolhandler`(
            vtable,
        )
    }
}

/*
 * Lets native code ask a Kotlin ProtocolCreator, found by handle, to create a ProtocolHandler for
 * an endpoint. The handler is returned to native code as a lowered Long through an out-reference.
 * Cloning, freeing and vtable registration follow the shared callback pattern.
 */
package computer.iroh

import com.sun.jna.ptr.LongByReference

internal object uniffiCallbackInterfaceProtocolCreator {
    internal object create : UniffiCallbackInterfaceProtocolCreatorMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `endpoint`: Long,
            uniffiOutReturn: LongByReference,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            // The handle must be live in handleMap; clone and free below keep its references
            // counted there.
            val uniffiObj = FfiConverterTypeProtocolCreator.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`create`(
                FfiConverterTypeEndpoint.lift(`endpoint`)
                )
            }
            // The returned ProtocolHandler is lowered to a Long and stored in the out-reference,
            // which is how native code receives it.
            val writeReturn = { value: ProtocolHandler -> uniffiOutReturn.value = FfiConverterTypeProtocolHandler.lower(value) }
            // uniffiCallStatus is passed with both lambdas, so the outcome of create goes through
            // it.
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn
            )
        }
    }
    
    internal object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(`handle`: Long): Long {
            return FfiConverterTypeProtocolCreator.handleMap.clone(`handle`)
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(`handle`: Long) {
            FfiConverterTypeProtocolCreator.handleMap.remove(`handle`)
        }
    }

    /**
     * The order free, clone, create must match the native vtable struct.
     */
    internal var vtable = UniffiVTableCallbackInterfaceProtocolCreator.UniffiByValue(
        uniffiFree,
        uniffiClone,
        create,
        )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_iroh_ffi_fn_init_callback_vtable_protocolcreator(vtable)
    }
}

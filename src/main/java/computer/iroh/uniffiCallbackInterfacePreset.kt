/*
 * Lets native code call the apply method of a Kotlin Preset, identified by handle, on an endpoint
 * builder. It uses the same handle lookup, clone, free and vtable registration pattern as the
 * other callback interfaces.
 */
package computer.iroh

import com.sun.jna.Pointer

internal object uniffiCallbackInterfacePreset {
    internal object apply : UniffiCallbackInterfacePresetMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `builder`: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypePreset.handleMap.get(uniffiHandle)
            // The builder arrives as a raw Long and is lifted into an EndpointBuilder before apply
            // sees it.
            val makeCall = { ->
                uniffiObj.`apply`(
                FfiConverterTypeEndpointBuilder.lift(`builder`)
                )
            }
            // apply returns Unit, so nothing is written to uniffiOutReturn.
            val writeReturn = { _: Unit -> Unit }
            // Runs makeCall and passes its result to writeReturn, with uniffiCallStatus passed
            // along for the outcome.
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn
            )
        }
    }
    
    internal object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(`handle`: Long): Long {
            return FfiConverterTypePreset.handleMap.clone(`handle`)
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(`handle`: Long) {
            FfiConverterTypePreset.handleMap.remove(`handle`)
        }
    }

    /**
     * The order free, clone, apply matches the native vtable layout.
     */
    internal var vtable = UniffiVTableCallbackInterfacePreset.UniffiByValue(
        uniffiFree,
        uniffiClone,
        apply,
        )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_iroh_ffi_fn_init_callback_vtable_preset(vtable)
    }
}

/*
 * JNA callback taking a handle and builder, with no future callback: it writes its result through
 * a Pointer and reports status in UniffiRustCallStatus.
 */
package computer.iroh

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfacePresetMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,
`builder`: Long,
`uniffiOutReturn`: Pointer,
`uniffiCallStatus`: UniffiRustCallStatus,
    )
}

/*
 * JNA callback taking a handle and endpoint, with no future callback: it writes a Long result into
 * LongByReference and reports status in UniffiRustCallStatus.
 */
package computer.iroh

internal interface UniffiCallbackInterfaceProtocolCreatorMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,
`endpoint`: Long,
`uniffiOutReturn`: com.sun.jna.ptr.LongByReference,
`uniffiCallStatus`: UniffiRustCallStatus,
    )
}

/*
 * JNA callback signature taking a handle and an event as a by-value RustBuffer, plus the void
 * future callback, its data and a dropped-callback struct.
 */
package computer.iroh

internal interface UniffiCallbackInterfacePathEventCallbackMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,
`event`: RustBuffer.ByValue,
uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
uniffiCallbackData: Long,
`uniffiOutDroppedCallback`: UniffiForeignFutureDroppedCallbackStruct,
    )
}

/*
 * JNA callback signature taking a handle and paths as a by-value RustBuffer, plus the void future
 * callback, its data and a dropped-callback struct.
 */
package computer.iroh

internal interface UniffiCallbackInterfacePathChangeCallbackMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,
`paths`: RustBuffer.ByValue,
uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
uniffiCallbackData: Long,
`uniffiOutDroppedCallback`: UniffiForeignFutureDroppedCallbackStruct,
    )
}

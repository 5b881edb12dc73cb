/*
 * JNA callback signature taking a handle and an addr value, completing through the void future
 * callback with its data and a dropped-callback struct.
 */
package computer.iroh

internal interface UniffiCallbackInterfaceAddrChangeCallbackMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,
`addr`: Long,
uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
uniffiCallbackData: Long,
`uniffiOutDroppedCallback`: UniffiForeignFutureDroppedCallbackStruct,
    )
}

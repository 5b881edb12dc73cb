/*
 * JNA callback signature with no input beyond the handle, completing through the void future
 * callback, its data and a dropped-callback struct.
 */
package computer.iroh

internal interface UniffiCallbackInterfaceNetworkChangeCallbackMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,
uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
uniffiCallbackData: Long,
`uniffiOutDroppedCallback`: UniffiForeignFutureDroppedCallbackStruct,
    )
}

/*
 * JNA callback signature with only the handle as input, completing through the void future
 * callback, its data and a dropped-callback struct.
 */
package computer.iroh

internal interface UniffiCallbackInterfaceProtocolHandlerMethod1 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,
uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
uniffiCallbackData: Long,
`uniffiOutDroppedCallback`: UniffiForeignFutureDroppedCallbackStruct,
    )
}

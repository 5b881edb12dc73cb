/*
 * JNA callback signature taking a handle and a conn value, completing through the void future
 * callback, its callback data and a dropped-callback struct.
 */
package computer.iroh

internal interface UniffiCallbackInterfaceProtocolHandlerMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,
`conn`: Long,
uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
uniffiCallbackData: Long,
`uniffiOutDroppedCallback`: UniffiForeignFutureDroppedCallbackStruct,
    )
}

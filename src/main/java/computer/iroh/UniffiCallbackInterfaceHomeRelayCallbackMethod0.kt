/*
 * JNA callback signature taking a handle and relayUrls as a by-value RustBuffer, completing
 * through the void future callback, its callback data and a dropped-callback struct.
 */
package computer.iroh

internal interface UniffiCallbackInterfaceHomeRelayCallbackMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,
`relayUrls`: RustBuffer.ByValue,
uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
uniffiCallbackData: Long,
`uniffiOutDroppedCallback`: UniffiForeignFutureDroppedCallbackStruct,
    )
}

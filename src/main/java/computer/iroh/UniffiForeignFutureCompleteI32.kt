/*
 * JNA callback receiving callbackData and a by-value I32 future result.
 */
package computer.iroh

internal interface UniffiForeignFutureCompleteI32 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,
`result`: UniffiForeignFutureResultI32.UniffiByValue,
    )
}

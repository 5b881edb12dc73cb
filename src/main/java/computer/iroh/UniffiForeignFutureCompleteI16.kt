/*
 * JNA callback receiving callbackData and a by-value I16 future result.
 */
package computer.iroh

internal interface UniffiForeignFutureCompleteI16 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,
`result`: UniffiForeignFutureResultI16.UniffiByValue,
    )
}

/*
 * JNA callback receiving callbackData and a by-value F64 future result.
 */
package computer.iroh

internal interface UniffiForeignFutureCompleteF64 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,
`result`: UniffiForeignFutureResultF64.UniffiByValue,
    )
}

/*
 * JNA callback receiving callbackData and a by-value F32 future result.
 */
package computer.iroh

internal interface UniffiForeignFutureCompleteF32 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,
`result`: UniffiForeignFutureResultF32.UniffiByValue,
    )
}

/*
 * JNA callback mapping a Long handle to another Long, declared to throw InternalException.
 */
package computer.iroh

internal interface UniffiCallbackInterfaceClone : com.sun.jna.Callback {
    @Throws(InternalException::class)
    fun callback(`handle`: Long,
    ): Long
}

/*
 * Declares the single toBytes contract that Signature implements, returning raw bytes.
 */
package computer.iroh

interface SignatureInterface {
    fun `toBytes`(): kotlin.ByteArray

    companion object
}

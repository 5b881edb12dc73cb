/*
 * Declares the calls an endpoint id offers: short formatting, byte export, signature checking.
 */
package computer.iroh

public interface EndpointIdInterface {
    
    fun `fmtShort`(): String
    
    fun `toBytes`(): ByteArray
    
    fun `verify`(`message`: ByteArray, `signature`: Signature)
    
    companion object
}

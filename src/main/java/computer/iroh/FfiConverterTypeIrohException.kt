/*
 * Serialises IrohException as its kind followed by its message string. A null message is written
 * as an empty string, so after a round trip it comes back as an empty message rather than null.
 */
package computer.iroh

import java.nio.ByteBuffer

/** The error buffer holds the kind, then the message. */
public object FfiConverterTypeIrohException : FfiConverterRustBuffer<IrohException> {
    override fun read(buf: ByteBuffer) = IrohException(FfiConverterTypeIrohErrorKind.read(buf), FfiConverterString.read(buf))

    override fun allocationSize(value: IrohException) =
        FfiConverterTypeIrohErrorKind.allocationSize(value.kind) + FfiConverterString.allocationSize(value.message ?: "")

    override fun write(value: IrohException, buf: ByteBuffer) {
        FfiConverterTypeIrohErrorKind.write(value.kind, buf)
        FfiConverterString.write(value.message ?: "", buf)
    }
}

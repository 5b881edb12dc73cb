/*
 * Encodes IrohErrorKind as its ordinal plus one in a four-byte Int and decodes it back.
 */
package computer.iroh

import java.nio.ByteBuffer

public object FfiConverterTypeIrohErrorKind : FfiConverterRustBuffer<IrohErrorKind> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 0 or a value past the last constant is out of range and is rethrown.
        IrohErrorKind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: IrohErrorKind) = 4UL

    override fun write(value: IrohErrorKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}

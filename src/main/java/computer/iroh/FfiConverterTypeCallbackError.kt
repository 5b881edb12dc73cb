package computer.iroh

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeCallbackError : FfiConverterRustBuffer<CallbackException> {
    /**
     * Reads a 4-byte variant tag. Tag 1 is the only known variant, so any other value means writer
     * and reader disagree, and it throws.
     */
    override fun read(buf: ByteBuffer): CallbackException {
        return when (buf.getInt()) {
            1 -> CallbackException.Exception()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: CallbackException): ULong {
        return when(value) {
            is CallbackException.Exception -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
        }
    }

    override fun write(value: CallbackException, buf: ByteBuffer) {
        when(value) {
            is CallbackException.Exception -> {
                // This tag must stay equal to the one read() maps to Exception.
                buf.putInt(1)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}

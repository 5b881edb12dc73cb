package computer.iroh

/** A failure reported by the native library, with its kind. */
class IrohException(val kind: IrohErrorKind, message: String) : kotlin.Exception(message) {
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<IrohException> {
        override fun lift(errorBuf: RustBuffer.ByValue): IrohException = FfiConverterTypeIrohException.lift(errorBuf)
    }
}

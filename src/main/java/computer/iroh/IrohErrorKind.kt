package computer.iroh

/** Crosses as its ordinal plus one. */
enum class IrohErrorKind { INVALID_ARGUMENT, NOT_FOUND, CONNECT, ALPN_REJECTED, CLOSED, VERIFY, TIMEOUT, IO, INTERNAL }

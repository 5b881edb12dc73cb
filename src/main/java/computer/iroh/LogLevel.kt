package computer.iroh

/** Crosses as its ordinal plus one. */
enum class LogLevel { TRACE, DEBUG, INFO, WARN, ERROR, OFF }

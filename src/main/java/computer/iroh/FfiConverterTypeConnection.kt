/*
 * Turns a Connection into the Long from its uniffiCloneHandle, and back by wrapping a Long in a
 * new Connection; read and write route the same handle through a ByteBuffer.
 */
package computer.iroh

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeConnection: FfiConverter<Connection, Long> {
    override fun lower(value: Connection): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Connection {
        return Connection(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Connection {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Connection) = 8UL

    override fun write(value: Connection, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

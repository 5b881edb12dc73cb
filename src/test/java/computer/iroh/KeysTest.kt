/*
 * Checks secret keys, endpoint ids and signatures synchronously: round trips through bytes and
 * hex, equality and hashing, signing and verifying, and the error kinds for malformed input.
 * kindOf is JUnit's assertThrows narrowed to IrohException and returns the kind, so each bad case
 * is one equality check. The last test only calls setLogLevel with every LogLevel and passes if
 * none throws.
 */
package computer.iroh

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// Keys, ids, signatures, errors and logging, through UniffiLib and the native stand-in.
class KeysTest {
    /**
     * Fails unless block throws an IrohException, then gives its kind; unlike EndpointTest's
     * kindOf this one is not suspend.
     */
    private fun kindOf(block: () -> Unit) = assertThrows(IrohException::class.java) { block() }.kind

    @Test
    fun keysIdsAndSignatures() {
        val key = SecretKey.generate()
        // A secret key serialises as a 32-byte seed, and a key rebuilt from it has an equal public
        // id with an equal hash.
        val seed = key.toBytes()
        assertEquals(32, seed.size)
        val again = SecretKey.fromBytes(seed)
        val id = key.public()
        assertEquals(id, again.public())
        assertEquals(id.hashCode(), again.public().hashCode())
        assertNotEquals(id, SecretKey.generate().public())

        // toString is 64 lower-case hex digits for the 32 id bytes; fmtShort is a strictly shorter
        // prefix, and fromString also accepts upper case.
        val hex = id.toString()
        assertTrue(hex.matches(Regex("[0-9a-f]{64}")))
        assertTrue(hex.startsWith(id.fmtShort()) && id.fmtShort().length < hex.length)
        assertEquals(id, EndpointId.fromString(hex.uppercase()))
        assertEquals(id, EndpointId.fromBytes(id.toBytes()))
        assertArrayEquals(id.toBytes(), EndpointId.fromString(hex).toBytes())

        val msg = "hello".toByteArray()
        val sig = key.sign(msg)
        // Signatures are 64 bytes, compare and hash by their bytes, and print as each byte in
        // two-digit lower-case hex.
        assertEquals(64, sig.toBytes().size)
        assertEquals(sig, Signature.fromBytes(sig.toBytes()))
        assertEquals(sig.hashCode(), Signature.fromBytes(sig.toBytes()).hashCode())
        assertEquals(sig.toBytes().joinToString("") { "%02x".format(it) }, sig.toString())
        // verify returns normally when the signature matches and throws otherwise.
        id.verify(msg, sig)
        // ed25519 signatures are deterministic: the same seed signs the same message alike.
        assertEquals(sig, again.sign(msg))
        // A different message signs differently.
        assertFalse(sig == key.sign("other".toByteArray()))
    }

    @Test
    fun verifyRejectsWrongMessageKeyOrSignature() {
        // Changing the message, the key or one signature byte must each fail with VERIFY.
        val key = SecretKey.generate()
        val sig = key.sign("a".toByteArray())
        assertEquals(IrohErrorKind.VERIFY, kindOf { key.public().verify("b".toByteArray(), sig) })
        assertEquals(IrohErrorKind.VERIFY, kindOf { SecretKey.generate().public().verify("a".toByteArray(), sig) })
        // (it[0] + 1) is an Int and toByte wraps it, so the byte always changes: 127 becomes -128
        // and -1 becomes 0.
        val bad = sig.toBytes().also { it[0] = (it[0] + 1).toByte() }
        assertEquals(IrohErrorKind.VERIFY, kindOf { key.public().verify("a".toByteArray(), Signature.fromBytes(bad)) })
    }

    @Test
    fun malformedInputGivesKindAndMessage() {
        // A parse error carries INVALID_ARGUMENT and a non-empty message.
        val e = assertThrows(IrohException::class.java) { EndpointId.fromString("not-an-id") }
        assertEquals(IrohErrorKind.INVALID_ARGUMENT, e.kind)
        assertTrue(e.message!!.isNotEmpty())
        // Lengths off by one unit: 62 hex digits, 31 id bytes, 33 seed bytes and 63 signature
        // bytes, plus 64 characters that are not hex.
        assertEquals(IrohErrorKind.INVALID_ARGUMENT, kindOf { EndpointId.fromString("ab".repeat(31)) })
        assertEquals(IrohErrorKind.INVALID_ARGUMENT, kindOf { EndpointId.fromString("zz".repeat(32)) })
        assertEquals(IrohErrorKind.INVALID_ARGUMENT, kindOf { EndpointId.fromBytes(ByteArray(31)) })
        assertEquals(IrohErrorKind.INVALID_ARGUMENT, kindOf { SecretKey.fromBytes(ByteArray(33)) })
        assertEquals(IrohErrorKind.INVALID_ARGUMENT, kindOf { Signature.fromBytes(ByteArray(63)) })
    }

    @Test
    fun setLogLevelTakesEveryLevel() {
        // values() covers every level; setting WARN afterwards leaves the level there once the
        // test ends.
        LogLevel.values().forEach { setLogLevel(it) }
        setLogLevel(LogLevel.WARN)
    }
}

/*
 * Provides the JNA plumbing that binding calls use to reach the native library. Bytes cross the
 * boundary in RustBuffer structs. Each synchronous call fills a fresh UniffiRustCallStatus, which
 * uniffiCheckCallStatus turns into a normal return or an exception. Kotlin objects handed to
 * native code become odd Long keys in a UniffiHandleMap. The async driver parks its continuations
 * in one such map while a native future is polled, then completes the future and frees it.
 */
package computer.iroh

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine

typealias Handle = Long

/**
 * JNA lays the fields out in this order, so the order has to match the native buffer struct:
 * capacity, then len, then data.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    // A view of the first len bytes; empty when data is null.
    fun asByteBuffer(): ByteBuffer =
        (data?.getByteBuffer(0, len) ?: ByteBuffer.allocate(0)).order(ByteOrder.BIG_ENDIAN)

    companion object {
        // The call goes through uniffiRustCall, so a failing status throws before the checks
        // below. A null data pointer is rejected only when size is above zero. len is set to size
        // so asByteBuffer exposes the whole requested range; for example, alloc(16UL) yields len
        // 16.
        internal fun alloc(size: ULong = 0UL): ByValue = uniffiRustCall { status ->
            UniffiLib.ffi_iroh_ffi_rustbuffer_alloc(size.toLong(), status)
        }.also {
            if (it.data == null && size > 0UL) throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)")
            it.len = size.toLong()
        }

        internal fun free(buf: ByValue) = uniffiRustCall { status ->
            UniffiLib.ffi_iroh_ffi_rustbuffer_free(buf, status)
        }
    }
}

@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    fun isSuccess() = code == UNIFFI_CALL_SUCCESS
    fun isError() = code == UNIFFI_CALL_ERROR
    fun isPanic() = code == UNIFFI_CALL_UNEXPECTED_ERROR

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue =
            UniffiRustCallStatus.ByValue().also { it.code = code; it.error_buf = errorBuf }
    }
}

internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_ERROR = 1.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()
/**
 * uniffiRustCallAsync polls again on any other poll result, so only 0 ends its loop.
 */
internal const val UNIFFI_RUST_FUTURE_POLL_READY = 0.toByte()

class InternalException(message: String) : kotlin.Exception(message)

sealed class CallbackException : kotlin.Exception() {
    class Exception : CallbackException()
}

interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(errorBuf: RustBuffer.ByValue): E
}

/**
 * Used when a call declares no error type. It frees the error buffer first, so a CALL_ERROR status
 * does not leak it, and then reports a fixed message.
 */
object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(errorBuf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(errorBuf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

internal fun <E : kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    when {
        status.isSuccess() -> return
        status.isError() -> throw errorHandler.lift(status.error_buf)
        // A panic's buffer is read as a message only when it holds bytes; an empty one gives the
        // fixed text "Rust panic".
        status.isPanic() -> throw InternalException(
            if (status.error_buf.len > 0) FfiConverterString.lift(status.error_buf) else "Rust panic")
        else -> throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/**
 * The status is checked only after the callback returns, so a value produced alongside an error or
 * panic status is discarded and the exception is thrown instead.
 */
internal inline fun <U, E : kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

/**
 * Runs when native code calls into Kotlin. Any Exception from makeCall or from writeReturn is
 * reported as an unexpected error carrying e.toString(). On success the status code is left
 * untouched.
 */
internal inline fun <T> uniffiTraitInterfaceCall(callStatus: UniffiRustCallStatus, makeCall: () -> T, writeReturn: (T) -> Unit) {
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * Keys start at 1 and step by 2, so handles run 1, 3, 5 and are never reused. Both the map and the
 * counter are thread-safe.
 */
internal class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(1)

    val size: Int get() = map.size

    // Foreign handles are odd; native handles are even.
    fun insert(obj: T): Long = counter.getAndAdd(2).also { map[it] = obj }

    /**
     * Stores the same object again under a new key, so each of the two handles has to be removed
     * separately.
     */
    fun clone(handle: Long): Long = insert(get(handle))

    fun get(handle: Long): T = map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")

    fun remove(handle: Long): T = map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
}

internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()
internal val uniffiForeignFutureHandleMap = UniffiHandleMap<Job>()

/**
 * Each round parks the coroutine after handing pollFunc a continuation handle; the continuation
 * callback resumes it with a poll result, and the loop repeats until READY. Completion then runs
 * under errorHandler. freeFunc runs in finally, so the future is freed once whether the call
 * returns, throws or is cancelled.
 */
internal suspend fun <T, F, E : kotlin.Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T {
    try {
        do {
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                pollFunc(rustFuture, uniffiRustFutureContinuationCallbackImpl, uniffiContinuationHandleMap.insert(continuation))
            }
        } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY)
        return liftFunc(uniffiRustCallWithError(errorHandler) { status -> completeFunc(rustFuture, status) })
    } finally {
        freeFunc(rustFuture)
    }
}

interface Disposable {
    fun destroy()

    companion object {
        // Walks nested iterables, arrays and maps (keys and values alike) and destroys every
        // Disposable it finds. Nulls and other values are skipped.
        fun destroy(vararg args: Any?) {
            for (arg in args) when (arg) {
                is Disposable -> arg.destroy()
                is Iterable<*> -> arg.forEach { destroy(it) }
                is Map<*, *> -> arg.forEach { (k, v) -> destroy(k, v) }
                is Array<*> -> arg.forEach { destroy(it) }
            }
        }
    }
}

object NoHandle

object UniffiWithHandle

// JNA's cleaner, since java.lang.ref.Cleaner only exists on Android from API 33.
private class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        val cleanable = cleaner.register(value, cleanUpTask)
        return object : UniffiCleaner.Cleanable {
            override fun clean() = cleanable.clean()
        }
    }
}

internal fun UniffiCleaner.Companion.create(): UniffiCleaner = UniffiJnaCleaner()

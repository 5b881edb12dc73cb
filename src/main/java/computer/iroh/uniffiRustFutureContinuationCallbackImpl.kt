package computer.iroh

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        // Removing the entry means each continuation is resumed only once, with Rust's poll
        // result.
        val continuation = uniffiContinuationHandleMap.remove(data) as Continuation<Byte>
        continuation.resume(pollResult)
    }
}

/*
 * Resumes the coroutine waiting on a native future with the reported poll result.
 */
package computer.iroh

import kotlin.coroutines.resume

object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        uniffiContinuationHandleMap.remove(data).resume(pollResult)
    }
}

package computer.iroh

import kotlinx.coroutines.Job

// The method to cancel the coroutine that's the foreign future
internal object uniffiForeignFutureDroppedCallbackImpl : UniffiForeignFutureDroppedCallback {
    /**
     * Removing the handle first ties the job to one drop. Finished jobs are left as they are.
     */
    override fun callback(handle: Long) {
        // Remove the job from the map and cancel it
        val job = uniffiForeignFutureHandleMap.remove(handle)
        if (job.isCompleted == false) {
            job.cancel()
        }
    }
}

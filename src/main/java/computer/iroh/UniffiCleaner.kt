package computer.iroh

/**
 * The cleaner interface for Object finalization code to run.
 *
 * The cleaner registers objects and returns cleanables, via
 * `UniffiCleaner` and `UniffiCleaner.Cleanable`.
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    /**
     * Signature keeps the returned Cleanable and calls clean() once its call counter reaches zero.
     */
    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object
}

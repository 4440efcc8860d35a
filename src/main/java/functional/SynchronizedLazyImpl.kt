/*
 * Runs the initializer under a lock on the first read and caches the result, so later reads take
 * the value from a volatile field without locking.
 */
package functional

import java.io.Serializable

/** Marks a value not computed yet. */
private object UNINITIALIZED_VALUE

internal class SynchronizedLazyImpl<out T>(initializer: () -> T, lock: Any? = null) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer
    /**
     * Volatile so a value written inside the lock is seen by reads that skip the lock.
     */
    @kotlin.concurrent.Volatile private var _value: Any? = UNINITIALIZED_VALUE
    private val lock: Any = lock ?: this

    override val value: T
        get() {
            val _v1 = _value
            if (_v1 !== UNINITIALIZED_VALUE) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            // Checks again under the lock because another thread may have finished meanwhile; if
            // the initializer throws, nothing is stored and the next read retries.
            return synchronized(lock) {
                val _v2 = _value
                if (_v2 !== UNINITIALIZED_VALUE) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    val typedValue = initializer!!()
                    _value = typedValue
                    // Dropping the initializer releases what it captured.
                    initializer = null
                    typedValue
                }
            }
        }

    override fun isInitialized(): Boolean = _value !== UNINITIALIZED_VALUE

    /**
     * Checks isInitialized first so toString never starts the computation.
     */
    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}

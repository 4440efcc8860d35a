/*
 * Returns a Lazy that computes its value on first read under a lock.
 */
package functional

public fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)

/*
 * Builds the instance once with double-checked locking; later calls return it and ignore their
 * param, even a different one.
 */
package jalnenix.common

/**
 * Holds the one instance of T, created from the first getInstance call's param.
 */
abstract class SingletonHolder<P, T> {
    @Volatile
    private var instance: T? = null

    protected abstract fun create(param: P): T

    fun getInstance(param: P): T {
        return instance ?: synchronized(this) {
            instance ?: create(param).also { instance = it }
        }
    }
}

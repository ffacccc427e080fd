package vn.evnovel.authentication.ext

/**
 * There is no initial value, so the delegated type is nullable.
 */
inline fun <T> weak(): WeakReferenceDelegate<T?> {
    return WeakReferenceDelegate()
}

inline fun <T> weak(value: T): WeakReferenceDelegate<T> {
    return WeakReferenceDelegate(value)
}

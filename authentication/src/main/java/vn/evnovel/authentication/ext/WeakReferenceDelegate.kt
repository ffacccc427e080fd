package vn.evnovel.authentication.ext

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

/**
 * A property held through a WeakReference: it reads null once the value is collected.
 */
class WeakReferenceDelegate<T>(value: T? = null) {
    private var mReference = WeakReference(value)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = mReference.get()

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        mReference = WeakReference(value)
    }
}

/**
 * There is no initial value, so the delegated type is nullable.
 */
inline fun <T> weak(): WeakReferenceDelegate<T?> {
    return WeakReferenceDelegate()
}

inline fun <T> weak(value: T): WeakReferenceDelegate<T> {
    return WeakReferenceDelegate(value)
}

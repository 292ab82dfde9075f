package www.xukj.com.kotlin.component.notification

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegate that holds its value through a WeakReference, so a receiver does not keep its
 * owner alive.
 */
class Weak<T>(initializer: () -> T?) : ReadWriteProperty<Any?, T?> {
    /**
     * The initializer runs once, at construction, and its result is only weakly held.
     */
    private var reference = WeakReference(initializer())

    /**
     * Null once the referent has been collected, even after a non-null value was set.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        reference = WeakReference(value)
    }
}

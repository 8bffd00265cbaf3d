// Replacement of the reactive library's maps and properties: each change reaches the subscribers of a living lifetime.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.AbstractMap.SimpleEntry

/** The subscribers of one source; [advise] first hands the new one what is already there. */
class Signal<T> {
  private val handlers = ArrayList<(T) -> Unit>()

  fun advise(lifetime: Lifetime, current: List<T>, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers += handler
    lifetime.onTermination { handlers -= handler }
    current.forEach(handler)
  }

  fun fire(value: T) = handlers.toList().forEach { it(value) }
}

/**
 * One event class with a nullable value stands in for rd's separate Add, Update and Remove events,
 * and no old value is carried.
 */
interface IViewableMap<K : Any, V : Any> : Map<K, V> {
  /** A key that was put ([newValue] set) or removed ([newValue] null). */
  class Event<K, V>(val key: K, val newValue: V?)

  fun advise(lifetime: Lifetime, handler: (Event<K, V>) -> Unit)

  /** Each entry gets a lifetime that ends when the entry is removed or replaced. */
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val entryLifetimes = HashMap<K, Lifetime>()
    advise(lifetime) { event ->
      entryLifetimes.remove(event.key)?.terminate()
      val value = event.newValue ?: return@advise
      handler(lifetime.createNested().also { entryLifetimes[event.key] = it }, SimpleEntry(event.key, value))
    }
  }
}

class ViewableMap<K : Any, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) : IViewableMap<K, V>, Map<K, V> by map {
  private val changes = Signal<IViewableMap.Event<K, V>>()

  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) =
    changes.advise(lifetime, map.map { IViewableMap.Event(it.key, it.value) }, handler)

  operator fun set(key: K, value: V) {
    map[key] = value
    changes.fire(IViewableMap.Event(key, value))
  }

  fun remove(key: K): V? = map.remove(key)?.also { changes.fire(IViewableMap.Event(key, null)) }
}

open class Property<T>(initial: T) {
  private val changes = Signal<T>()

  var value: T = initial
    set(value) {
      if (field == value) return
      field = value
      changes.fire(value)
    }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) = changes.advise(lifetime, listOf(value), handler)
}

/** A property that may be left without a meaningful value; here it always holds one. */
class OptProperty<T>(initial: T) : Property<T>(initial)

/** Keeps [target] in step with this map, each value mapped by [transform]. */
fun <K : Any, V : Any, R : Any> IViewableMap<K, V>.flowInto(lifetime: Lifetime, target: ViewableMap<K, R>, transform: (V) -> R) =
  advise(lifetime) { event ->
    val value = event.newValue
    if (value == null) target.remove(event.key) else target[event.key] = transform(value)
  }

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

fun Property<Boolean>.whenFalse(lifetime: Lifetime, action: () -> Unit) = advise(lifetime) { if (!it) action() }

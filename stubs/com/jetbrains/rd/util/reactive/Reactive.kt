// Stand-in for the host IDE platform: the reactive framework's signals, properties and maps. A fired signal
// reaches each live adviser; a map's advisers see each added and removed entry.
package com.jetbrains.rd.util.reactive

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

/** A handler runs under the client id it was advised under when the value comes from outside any client (as a
 *  guest's message comes off its wire), else under the sender's. */
open class Signal<T> : ISignal<T> {
  private val listeners = CopyOnWriteArrayList<Triple<Lifetime, (T) -> Unit, ClientId?>>()

  override fun fire(value: T) {
    val sender = ClientId.currentOrNull
    for ((lifetime, handler, clientId) in listeners) {
      if (lifetime.isAlive) ClientId.withClientId(sender ?: clientId) { handler(value) }
    }
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    val entry = Triple(lifetime, handler, ClientId.currentOrNull)
    if (lifetime.onTerminationIfAlive { listeners.remove(entry) }) listeners.add(entry)
  }
}

fun ISignal<Unit>.fire() = fire(Unit)

fun <T> ISource<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) {
  val nested = LifetimeDefinition(lifetime)
  advise(nested) {
    nested.terminate()
    handler(it)
  }
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) {
    value = newValue
  }
}

open class Property<T>(initial: T) : IProperty<T> {
  private val change = Signal<T>()

  @Volatile
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      change.fire(newValue)
    }

  /** Advisers get the current value at once, then each change. */
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    handler(value)
  }
}

open class OptProperty<T : Any>() : Property<T?>(null) {
  val valueOrNull: T? get() = value
}

sealed class MapEvent<K, V>(val key: K) {
  class Add<K, V>(key: K, val newValue: V) : MapEvent<K, V>(key)
  class Remove<K, V>(key: K, val oldValue: V) : MapEvent<K, V>(key)
  class Update<K, V>(key: K, val oldValue: V, val newValue: V) : MapEvent<K, V>(key)

  val newValueOpt: V? get() = when (this) { is Add -> newValue; is Update -> newValue; is Remove -> null }
}

interface IViewableMap<K : Any, V : Any> : Map<K, V>, ISource<MapEvent<K, V>> {
  /** Calls [handler] for each entry, present and future, with a lifetime that ends when the entry goes. */
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit)
}

interface IMutableViewableMap<K : Any, V : Any> : IViewableMap<K, V>, MutableMap<K, V>

open class ViewableMap<K : Any, V : Any>(
  private val storage: MutableMap<K, V> = java.util.concurrent.ConcurrentHashMap()
) : IMutableViewableMap<K, V>, MutableMap<K, V> by storage {
  private val change = Signal<MapEvent<K, V>>()

  override fun put(key: K, value: V): V? {
    val old = storage.put(key, value)
    change.fire(if (old == null) MapEvent.Add(key, value) else MapEvent.Update(key, old, value))
    return old
  }

  override fun putAll(from: Map<out K, V>) = from.forEach { (k, v) -> put(k, v) }

  override fun remove(key: K): V? {
    val old = storage.remove(key) ?: return null
    change.fire(MapEvent.Remove(key, old))
    return old
  }

  override fun clear() = storage.keys.toList().forEach { remove(it) }

  override fun advise(lifetime: Lifetime, handler: (MapEvent<K, V>) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    for ((k, v) in storage.entries.toList()) handler(MapEvent.Add(k, v))
  }

  override fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val entryLifetimes = HashMap<K, LifetimeDefinition>()
    advise(lifetime) { event ->
      entryLifetimes.remove(event.key)?.terminate()
      val value = event.newValueOpt ?: return@advise
      val entryLifetime = LifetimeDefinition(lifetime)
      entryLifetimes[event.key] = entryLifetime
      handler(entryLifetime, event.key, value)
    }
  }
}

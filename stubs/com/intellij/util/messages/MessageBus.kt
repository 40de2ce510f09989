// Stand-in for the host IDE platform: the message bus. A publisher reaches every subscriber of its topic.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

  override fun toString(): String = displayName

  companion object {
    @JvmStatic
    fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }
}

class MessageBus {
  private val subscribers = ConcurrentHashMap<Topic<*>, MutableList<Any>>()
  private val publishers = ConcurrentHashMap<Topic<*>, Any>()

  /** Listeners declared in the plugin descriptor, by topic class name; created on first publication. */
  internal val declaredListeners = ConcurrentHashMap<String, MutableList<() -> Any>>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)

  fun connect(parentDisposable: Disposable): MessageBusConnection =
    MessageBusConnection(this).also { Disposer.register(parentDisposable, it) }

  internal fun subscribe(topic: Topic<*>, handler: Any) {
    subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(handler)
  }

  internal fun unsubscribe(topic: Topic<*>, handler: Any) {
    subscribers[topic]?.remove(handler)
  }

  fun declareListener(topicClassName: String, factory: () -> Any) {
    declaredListeners.computeIfAbsent(topicClassName) { CopyOnWriteArrayList() }.add(factory)
  }

  /**
   * Each call reaches only the subscribers of this one bus. In the platform, a topic's default
   * broadcast direction also carries a publication down to child buses, such as each project's
   * bus.
   */
  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L = publishers.computeIfAbsent(topic) {
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when (method.name) {
        "toString" -> "publisher of $topic"
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.get(0)
        else -> {
          declaredListeners.remove(topic.listenerClass.name)?.forEach { subscribe(topic, it()) }
          for (subscriber in subscribers[topic].orEmpty()) {
            try {
              method.invoke(subscriber, *(args ?: emptyArray()))
            }
            catch (e: InvocationTargetException) {
              throw e.targetException
            }
          }
          null
        }
      }
    }
  } as L
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions.add(topic to handler)
    bus.subscribe(topic, handler)
  }

  override fun dispose() {
    subscriptions.forEach { (topic, handler) -> bus.unsubscribe(topic, handler) }
    subscriptions.clear()
  }
}

// Stand-in for the host IDE platform: component managers and their services, registered from the plugin
// descriptor and created on first request with the constructor that takes their owner.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

interface ComponentManager : Disposable {
  val messageBus: MessageBus
  val isDisposed: Boolean
  fun <T> getService(serviceClass: Class<T>): T
  fun <T> getServiceIfCreated(serviceClass: Class<T>): T?
}

/** Where a service is declared: the application, a project, or a client session of either. */
enum class ServiceLevel { APP, PROJECT, APP_CLIENT, PROJECT_CLIENT }

class ServiceDescriptor(val level: ServiceLevel, val key: String, val implementation: String, val client: String?, val preload: Boolean = false)

abstract class ComponentManagerImpl(private val level: ServiceLevel) : UserDataHolderBase(), ComponentManager {
  override val messageBus = MessageBus()
  private val instances = ConcurrentHashMap<String, Any>()
  private val created = ArrayList<Any>()

  @Volatile
  override var isDisposed = false
    protected set

  /** Decides whether a descriptor's `client` attribute takes in this manager. */
  protected open fun acceptsClient(client: String?): Boolean = true

  override fun <T> getService(serviceClass: Class<T>): T =
    getOrCreate(serviceClass, true) ?: error("Service ${serviceClass.name} is not registered for $this")

  override fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = getOrCreate(serviceClass, false)

  @Suppress("UNCHECKED_CAST")
  private fun <T> getOrCreate(serviceClass: Class<T>, create: Boolean): T? {
    instances[serviceClass.name]?.let { return it as T }
    if (!create || isDisposed) return null
    // a service declared under an interface is found by its implementation class too, as the same instance
    val descriptor = ApplicationManager.serviceDescriptors.lastOrNull {
      it.level == level && (it.key == serviceClass.name || it.implementation == serviceClass.name) && acceptsClient(it.client)
    }
    val key = descriptor?.key ?: serviceClass.name
    val implementation = when {
      descriptor != null -> Class.forName(descriptor.implementation, true, serviceClass.classLoader)
      serviceClass.isAnnotationPresent(Service::class.java) && acceptsLightService(serviceClass) -> serviceClass
      else -> return null
    }
    synchronized(this) {
      instances[key]?.let { return it as T }
      val instance = instantiate(implementation)
      instances[key] = instance
      instances[serviceClass.name] = instance
      created.add(instance)
      return instance as T
    }
  }

  /** Creates the services declared with preload="true" for this manager, as the host does when it starts it. */
  fun preloadServices() {
    ApplicationManager.serviceDescriptors.filter { it.preload && it.level == level && acceptsClient(it.client) }
      .forEach { getService(Class.forName(it.key, true, javaClass.classLoader)) }
  }

  private fun acceptsLightService(serviceClass: Class<*>): Boolean {
    val levels = serviceClass.getAnnotation(Service::class.java).value
    return when (level) {
      ServiceLevel.APP -> levels.isEmpty() || Service.Level.APP in levels
      ServiceLevel.PROJECT -> Service.Level.PROJECT in levels
      else -> false
    }
  }

  /** Creates [cl] with the constructor whose parameter this manager can fill, or the no-argument one. */
  fun instantiate(cl: Class<*>): Any {
    cl.declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == cl }?.let { return it.get(null) }
    val constructors = cl.declaredConstructors.sortedByDescending { it.parameterCount }
    for (constructor in constructors) {
      val types = constructor.parameterTypes
      if (types.size == 1 && types[0].isInstance(this) || types.isEmpty()) {
        constructor.isAccessible = true
        return if (types.isEmpty()) constructor.newInstance() else constructor.newInstance(this)
      }
    }
    error("No constructor of ${cl.name} takes $this")
  }

  override fun dispose() {
    if (isDisposed) return
    isDisposed = true
    synchronized(this) { created.reversed() }.forEach { if (it is Disposable) Disposer.dispose(it) }
  }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> serviceIfCreated(): T? = ApplicationManager.getApplication().getServiceIfCreated(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

// Stand-in for the host IDE platform: extension points, filled from the plugin descriptor.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> @JvmName("extensionList") get() = ExtensionsArea.extensions(name) as List<T>

  fun getExtensionList(): List<T> = extensionList
  val extensions: List<T> get() = extensionList

  /**
   * A predicate or processor that throws is skipped silently here; the platform's helpers log that
   * exception as an error.
   */
  fun findFirstSafe(predicate: (T) -> Boolean): T? =
    extensionList.firstOrNull { runCatching { predicate(it) }.getOrDefault(false) }

  fun <R : Any> computeSafeIfAny(processor: (T) -> R?): R? =
    extensionList.firstNotNullOfOrNull { runCatching { processor(it) }.getOrNull() }

  override fun toString() = name

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}

/** The extensions of every point, created on first request. */
object ExtensionsArea {
  private val declared = ConcurrentHashMap<String, MutableList<Lazy<Any>>>()

  fun register(pointName: String, factory: () -> Any) {
    declared.computeIfAbsent(pointName) { CopyOnWriteArrayList() }.add(lazy(factory))
  }

  /** Adds an extension created elsewhere (a test's own) until [parent] is disposed. */
  fun registerInstance(pointName: String, extension: Any, parent: com.intellij.openapi.Disposable) {
    val entry = lazyOf(extension)
    declared.computeIfAbsent(pointName) { CopyOnWriteArrayList() }.add(entry)
    com.intellij.openapi.util.Disposer.register(parent) { declared[pointName]?.remove(entry) }
  }

  fun extensions(pointName: String): List<Any> = declared[pointName].orEmpty().map { it.value }

  fun instantiate(className: String): Any =
    ApplicationManager.getApplication().instantiate(Class.forName(className, true, ExtensionsArea::class.java.classLoader))
}

// Stand-in for the host IDE platform: the reactive framework's list; its advisers see each element added.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class ViewableList<T : Any>(initial: List<T> = emptyList()) : AbstractMutableList<T>() {
  private val storage = ArrayList(initial)
  private val added = Signal<T>()

  override val size: Int get() = storage.size
  override fun get(index: Int): T = storage[index]
  override fun removeAt(index: Int): T = storage.removeAt(index)

  override fun add(index: Int, element: T) {
    storage.add(index, element)
    added.fire(element)
  }

  override fun set(index: Int, element: T): T = storage.set(index, element).also { added.fire(element) }

  /** Calls [handler] for each element, present and added later while [lifetime] lives. */
  fun adviseAdded(lifetime: Lifetime, handler: (T) -> Unit) {
    added.advise(lifetime, handler)
    storage.toList().forEach(handler)
  }
}

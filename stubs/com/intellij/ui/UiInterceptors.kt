// Stand-in for the host IDE platform: interceptors asked before a UI element (a popup) is shown.
package com.intellij.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import java.util.concurrent.CopyOnWriteArrayList

object UiInterceptors {
  private val persistent = CopyOnWriteArrayList<PersistentUiInterceptor<*>>()

  @JvmStatic
  fun registerPersistent(parent: Disposable, interceptor: PersistentUiInterceptor<*>) {
    persistent.add(interceptor)
    Disposer.register(parent) { persistent.remove(interceptor) }
  }

  /** Hands [component] to the first interceptor that takes it; true when one did. */
  @JvmStatic
  fun tryIntercept(component: Any, relativePoint: RelativePoint?): Boolean {
    for (interceptor in persistent) {
      if (interceptor.intercept(component, relativePoint)) return true
    }
    return false
  }

  abstract class PersistentUiInterceptor<T : Any>(private val componentClass: Class<T>) {
    abstract fun doIntercept(component: T, relativePoint: RelativePoint?)

    open fun shouldIntercept(component: T): Boolean = true

    open fun shouldIntercept(component: T, relativePoint: RelativePoint?): Boolean = shouldIntercept(component)

    internal fun intercept(component: Any, relativePoint: RelativePoint?): Boolean {
      if (!componentClass.isInstance(component)) return false
      val typed = componentClass.cast(component)
      if (!shouldIntercept(typed, relativePoint)) return false
      doIntercept(typed, relativePoint)
      return true
    }
  }
}

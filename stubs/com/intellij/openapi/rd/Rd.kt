// Stand-in for the host IDE platform: bridges between disposables and lifetimes, and coroutines on the
// dispatch thread bound to a lifetime.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A disposable that is disposed when this lifetime ends. */
fun Lifetime.createNestedDisposable(debugName: String = "createNestedDisposable"): Disposable {
  val disposable = object : Disposable { override fun dispose() {} }
  if (!onTerminationIfAlive { Disposer.dispose(disposable) }) Disposer.dispose(disposable)
  return disposable
}

/** A lifetime that ends when this disposable is disposed. */
fun Disposable.createLifetime(): Lifetime {
  val definition = LifetimeDefinition()
  Disposer.register(this) { definition.terminate() }
  return definition
}

// Stand-in for the host IDE platform: the reactive framework's lifetimes. Terminating a lifetime runs its
// actions in reverse order and terminates its nested lifetimes.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

enum class LifetimeStatus { Alive, Terminating, Terminated }

sealed class Lifetime {
  abstract val status: LifetimeStatus

  /** Runs [action] on termination; runs it at once when the lifetime is already over. */
  abstract fun onTermination(action: () -> Unit)

  /** Runs [action] on termination; returns false and does nothing when the lifetime is already over. */
  abstract fun onTerminationIfAlive(action: () -> Unit): Boolean

  fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

  fun <T> using(action: (Lifetime) -> T): T {
    val nested = createNested()
    try {
      return action(nested)
    } finally {
      nested.terminate()
    }
  }

  fun intersect(other: Lifetime): LifetimeDefinition = LifetimeDefinition(this).also { def ->
    other.onTerminationIfAlive { def.terminate() }.also { if (!it) def.terminate() }
  }

  companion object {
    @JvmField val Eternal: Lifetime = LifetimeDefinition()
    val eternal: Lifetime get() = Eternal

    /** Runs [action] with a lifetime that ends when it returns. */
    fun <T> using(action: (Lifetime) -> T): T = Eternal.using(action)

    fun intersect(first: Lifetime, second: Lifetime): LifetimeDefinition = first.intersect(second)
  }
}

class LifetimeDefinition() : Lifetime() {
  private val actions = CopyOnWriteArrayList<() -> Unit>()

  @Volatile
  override var status: LifetimeStatus = LifetimeStatus.Alive
    private set

  constructor(parent: Lifetime) : this() {
    if (!parent.onTerminationIfAlive { terminate() }) status = LifetimeStatus.Terminated
  }

  val lifetime: Lifetime get() = this

  override fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  override fun onTerminationIfAlive(action: () -> Unit): Boolean {
    if (status != LifetimeStatus.Alive) return false
    actions.add(action)
    return true
  }

  fun terminate() {
    synchronized(this) {
      if (status != LifetimeStatus.Alive) return
      status = LifetimeStatus.Terminating
    }
    for (action in actions.reversed()) {
      runCatching(action).onFailure { it.printStackTrace() }
    }
    actions.clear()
    status = LifetimeStatus.Terminated
  }
}

val Lifetime.isAlive: Boolean get() = status == LifetimeStatus.Alive
val Lifetime.isNotAlive: Boolean get() = !isAlive

fun Lifetime.onTermination(disposable: com.intellij.openapi.Disposable) = onTermination { disposable.dispose() }

fun Lifetime.intersect(vararg others: Lifetime): LifetimeDefinition =
  others.fold(createNested()) { acc, other -> acc.intersect(other) }

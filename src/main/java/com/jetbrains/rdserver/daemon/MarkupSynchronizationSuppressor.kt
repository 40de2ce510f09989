package com.jetbrains.rdserver.daemon

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

/** Holds markup synchronization off while the lifetime of any suppression lives. */
class MarkupSynchronizationSuppressor {
  private val reasons = CopyOnWriteArrayList<String>()

  val isSuppressed: Boolean get() = reasons.isNotEmpty()

  fun suppress(lifetime: Lifetime, reason: String) {
    if (lifetime.onTerminationIfAlive { reasons.remove(reason) }) reasons.add(reason)
  }
}

// Stand-in for the host IDE platform: collects updates, keeps the last of each identity and runs them on the
// dispatch thread once the merging time span has passed since the first one was queued.
package com.intellij.util.ui.update

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.JPanel

class MergingUpdateQueue @JvmOverloads constructor(
  val name: String,
  private val mergingTimeSpan: Int,
  private val isActive: Boolean,
  modalityStateComponent: JComponent?,
  parent: Disposable? = null
) : Disposable {
  private val pending = LinkedHashMap<Any, Update>()
  private var disposed = false

  init {
    if (parent != null) Disposer.register(parent, this)
  }

  fun queue(update: Update) {
    synchronized(pending) {
      if (disposed) return
      val first = pending.isEmpty()
      pending.remove(update.identity)
      pending[update.identity] = update
      if (first && isActive) timer.schedule({ application.invokeLater { flush() } }, mergingTimeSpan.toLong(), TimeUnit.MILLISECONDS)
    }
  }

  private fun flush() {
    val updates = synchronized(pending) { pending.values.toList().also { pending.clear() } }
    updates.forEach { it.run() }
  }

  override fun dispose() {
    synchronized(pending) {
      disposed = true
      pending.clear()
    }
  }

  companion object {
    @JvmField val ANY_COMPONENT: JComponent = JPanel()

    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "MergingUpdateQueue").also { t -> t.isDaemon = true } }
  }
}

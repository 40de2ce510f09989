// Stand-in for the host IDE platform: a client's protocol; its handlers run on the dispatch thread.
package com.jetbrains.rd.framework

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rd.util.reactive.IScheduler

interface IProtocol {
  val scheduler: IScheduler

  companion object {
    /** The protocol of the models made here: its scheduler queues on the dispatch thread. */
    val dispatchThread: IProtocol = object : IProtocol {
      override val scheduler = object : IScheduler {
        override fun queue(action: () -> Unit) = ApplicationManager.getApplication().invokeLater(action)
      }
    }
  }
}

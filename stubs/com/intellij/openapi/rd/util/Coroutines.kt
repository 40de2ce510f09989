// Stand-in for the host IDE platform: coroutines on the dispatch thread, cancelled when their lifetime ends.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

object UiDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = ApplicationManager.getApplication().invokeLater(block)
}

/** A coroutine scope that is cancelled when this lifetime ends. */
fun Lifetime.coroutineScope(context: CoroutineContext): CoroutineScope {
  val scope = CoroutineScope(SupervisorJob() + context)
  onTermination { scope.cancel() }
  return scope
}

fun Lifetime.launchOnUi(start: CoroutineStart = CoroutineStart.DEFAULT, action: suspend CoroutineScope.() -> Unit): Job =
  coroutineScope(UiDispatcher).launch(start = start, block = action)

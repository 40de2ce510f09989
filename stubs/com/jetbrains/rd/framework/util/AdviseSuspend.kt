// Stand-in for the host IDE platform: advising a source with a suspending handler, run as a coroutine on a scheduler.
package com.jetbrains.rd.framework.util

import com.intellij.openapi.rd.util.coroutineScope
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.ISource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

fun <T> ISource<T>.adviseSuspend(lifetime: Lifetime, scheduler: IScheduler, handler: suspend (T) -> Unit) {
  val scope = lifetime.coroutineScope(object : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = scheduler.queue { block.run() }
  })
  advise(lifetime) { value -> scope.launch { handler(value) } }
}

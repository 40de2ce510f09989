// Stand-in for the host IDE platform: the scheduler a protocol runs its handlers on.
package com.jetbrains.rd.util.reactive

interface IScheduler {
  fun queue(action: () -> Unit)
}

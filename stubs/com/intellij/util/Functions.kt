// Stand-in for the host IDE platform: its small functional interfaces.
package com.intellij.util

fun interface Consumer<T> {
  fun consume(t: T)
}

fun interface Function<Param, Result> {
  fun `fun`(param: Param): Result
}

fun interface Processor<T> {
  fun process(t: T): Boolean
}

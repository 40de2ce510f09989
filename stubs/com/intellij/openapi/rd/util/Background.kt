// Stand-in for the host IDE platform: a long background coroutine, cancelled when its lifetime ends.
package com.intellij.openapi.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun Lifetime.launchLongBackground(action: suspend CoroutineScope.() -> Unit): Job =
  coroutineScope(Dispatchers.IO).launch(block = action)

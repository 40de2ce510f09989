// Stand-in for the host IDE platform: a background task with a progress title, cancelled when its lifetime ends.
// The stand-in shows no progress.
package com.intellij.openapi.rd.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

fun <T> Lifetime.startUnderBackgroundProgressAsync(
  title: String,
  canBeCancelled: Boolean = true,
  project: Project? = null,
  action: suspend CoroutineScope.() -> T
): Deferred<T> = coroutineScope(Dispatchers.IO).async(block = action)

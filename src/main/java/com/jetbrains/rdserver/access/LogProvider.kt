/*
 * One shared logger for the access package, under the lobby category.
 */
package com.jetbrains.rdserver.access

import com.intellij.openapi.diagnostic.Logger

internal object LogProvider {
  private val logger = Logger.getInstance("#com.jetbrains.rdserver.access.lobby")

  fun logger(): Logger = logger
}

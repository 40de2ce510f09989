// Stand-in for the host IDE platform: the reactive framework's logger, printing through the platform's logger.
package com.jetbrains.rd.util

import com.intellij.openapi.diagnostic.Logger

fun getLogger(category: String): Logger = Logger.getInstance(category)

inline fun Logger.info(message: () -> Any?) = info(message()?.toString())

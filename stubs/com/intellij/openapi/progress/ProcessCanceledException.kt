// Stand-in for the host IDE platform: the exception that cancels a running operation.
package com.intellij.openapi.progress

class ProcessCanceledException(cause: Throwable? = null) : RuntimeException(cause)

// Stand-in for the host IDE platform: the logger, printing to standard error.
package com.intellij.openapi.diagnostic

open class Logger(private val category: String) {
  /**
   * Here one system property turns trace or debug on for every category at once; on the platform,
   * each category's level comes from the logging configuration.
   */
  open val isTraceEnabled: Boolean get() = System.getProperty("idea.log.trace") != null
  open val isDebugEnabled: Boolean get() = System.getProperty("idea.log.debug") != null || isTraceEnabled

  private fun log(level: String, message: String?, t: Throwable? = null) {
    System.err.println("$level [$category] ${message ?: ""}")
    t?.printStackTrace()
  }

  fun trace(message: String?) { if (isTraceEnabled) log("TRACE", message) }
  fun trace(t: Throwable) { if (isTraceEnabled) log("TRACE", t.message, t) }
  fun debug(message: String?) { if (isDebugEnabled) log("DEBUG", message) }
  fun debug(message: String?, t: Throwable?) { if (isDebugEnabled) log("DEBUG", message, t) }
  fun info(message: String?) = log("INFO", message)
  fun info(message: String?, t: Throwable?) = log("INFO", message, t)
  fun warn(message: String?) = log("WARN", message)
  fun warn(t: Throwable) = log("WARN", t.message, t)
  fun warn(message: String?, t: Throwable?) = log("WARN", message, t)
  /**
   * An error is only printed here; the platform's test logger also fails the running test.
   */
  fun error(message: String?) = log("ERROR", message)
  fun error(t: Throwable) = log("ERROR", t.message, t)
  fun error(message: String?, t: Throwable?) = log("ERROR", message, t)

  companion object {
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(category)

    @JvmStatic
    fun getInstance(cl: Class<*>): Logger = Logger("#" + cl.name)
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}

inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}

fun <T> Result<T>.getOrLogException(logger: Logger): T? =
  onFailure { logger.error(it) }.getOrNull()

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

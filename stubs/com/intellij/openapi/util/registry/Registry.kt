// Stand-in for the host IDE platform: registry keys, read from system properties and set by a test's call.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val values = ConcurrentHashMap<String, String>()

  private fun raw(key: String): String? = values[key] ?: key.takeIf { it.isNotEmpty() }?.let(System::getProperty)

  @JvmStatic
  fun `is`(key: String): Boolean = raw(key).toBoolean()

  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = raw(key)?.toBoolean() ?: defaultValue

  @JvmStatic
  fun stringValue(key: String): String = raw(key) ?: ""

  @JvmStatic
  fun intValue(key: String, defaultValue: Int): Int = raw(key)?.toIntOrNull() ?: defaultValue

  @JvmStatic
  fun setValue(key: String, value: String?) {
    if (value == null) values.remove(key) else values[key] = value
  }
}

package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

object CodeWithMePluginBundle {
  private const val BUNDLE = "messages.CodeWithMePluginBundle"

  private val bundle: ResourceBundle? by lazy { runCatching { ResourceBundle.getBundle(BUNDLE) }.getOrNull() }

  /** The text of [key] with [params] put in; a key the bundle doesn't hold gives the key back. */
  fun message(key: String, vararg params: Any): String {
    val pattern = try {
      bundle?.getString(key) ?: return key
    }
    catch (e: MissingResourceException) {
      return key
    }
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}

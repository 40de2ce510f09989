package com.jetbrains.rdserver.ui.converters.utils

import kotlin.math.roundToInt

/** Sizes between the host's scaled pixels and the unscaled units a client scales for itself. */
object BeScaleUtil {
  private val scale: Float get() = System.getProperty("sun.java2d.uiScale")?.toFloatOrNull() ?: 1f

  fun descale(value: Int): Int = (value / scale).roundToInt()
}

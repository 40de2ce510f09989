// Stand-in for the host IDE platform: the reactive framework's map helper.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

/** Puts [value] under [key], which must be free, and removes it when [lifetime] ends. */
fun <K, V> MutableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
  require(key !in this) { "Key is already present: $key" }
  put(key, value)
  lifetime.onTermination { remove(key) }
}

// Stand-in for the host IDE platform: the reactive framework's map helper.
package com.jetbrains.rd.util

fun <K, V> Map<K, V>.firstOrNull(): Map.Entry<K, V>? = entries.firstOrNull()

// Stand-in for the host IDE platform: the reactive framework's map helpers.
package com.jetbrains.rd.util

fun <K, V> Map<K, V>.first(): Map.Entry<K, V> = entries.first()

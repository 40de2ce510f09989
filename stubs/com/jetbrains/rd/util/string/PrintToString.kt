// Stand-in for the host IDE platform: the reactive framework's printing of a value.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = toString()

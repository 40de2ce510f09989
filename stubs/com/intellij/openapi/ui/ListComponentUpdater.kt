// Stand-in for the host IDE platform: replaces the items of a chooser's list.
package com.intellij.openapi.ui

fun interface ListComponentUpdater {
  fun replaceModel(data: List<*>)
}

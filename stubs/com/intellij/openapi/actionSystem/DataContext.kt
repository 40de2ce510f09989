// Stand-in for the host IDE platform: the data an action is performed with (the editor, the project, ...).
package com.intellij.openapi.actionSystem

fun interface DataContext {
  fun getData(dataId: String): Any?
}

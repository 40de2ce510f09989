// Stand-in for the host IDE platform: marks an action whose update may run off the dispatch thread.
package com.intellij.openapi.actionSystem

interface UpdateInBackground {
  val isUpdateInBackground: Boolean get() = true
}

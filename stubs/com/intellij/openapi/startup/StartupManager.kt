// Stand-in for the host IDE platform: runs work once a project is initialized; a project opened by the
// stand-in is initialized at once.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

class StartupManager private constructor() {
  fun runWhenProjectIsInitialized(action: Runnable) = action.run()

  companion object {
    private val instance = StartupManager()

    @JvmStatic
    fun getInstance(project: Project): StartupManager = instance
  }
}

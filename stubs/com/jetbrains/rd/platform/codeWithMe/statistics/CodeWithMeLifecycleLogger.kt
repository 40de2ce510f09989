// Stand-in for the host IDE platform: usage statistics of sessions; the stand-in collects none.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.openapi.project.Project

object CodeWithMeLifecycleLogger {
  @JvmStatic
  fun onSessionTerminated(project: Project, sessionId: String, isTelephonyEnabled: Boolean) {
  }
}

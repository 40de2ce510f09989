// Stand-in for the host IDE platform: usage statistics of calls; the stand-in collects none.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.openapi.project.Project

object TelephonyStatisticsCollector {
  @JvmStatic
  fun cwmSessionEnded(project: Project, isTelephonyEnabled: Boolean) {
  }
}

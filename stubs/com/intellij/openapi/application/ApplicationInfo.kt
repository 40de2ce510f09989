// Stand-in for the host IDE platform: the running product's name and build.
package com.intellij.openapi.application

import com.intellij.openapi.util.BuildNumber

class ApplicationInfo private constructor() {
  val build: BuildNumber = BuildNumber("IU", "241.1")

  companion object {
    private val instance = ApplicationInfo()

    @JvmStatic
    fun getInstance(): ApplicationInfo = instance
  }
}

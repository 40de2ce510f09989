// Stand-in for the host IDE platform: the product's build.
package com.intellij.openapi.application

class BuildNumber(val productCode: String, private val number: String) {
  override fun toString() = "$productCode-$number"
}

class ApplicationInfo private constructor() {
  val build = BuildNumber("IU", "243.1")

  companion object {
    private val instance = ApplicationInfo()

    @JvmStatic
    fun getInstance(): ApplicationInfo = instance
  }
}

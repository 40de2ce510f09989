// Stand-in for the host IDE platform: a build number with its product code, printed as "CODE-number".
package com.intellij.openapi.util

class BuildNumber(val productCode: String, private val number: String) {
  override fun toString(): String = "$productCode-$number"
}

// Stand-in for the host IDE platform: what a guest needs to run an action: the listed levels, or full access.
package com.jetbrains.rd.actions

sealed class AccessRequirements {
  class Listed(val levels: List<AccessLevelMarker>) : AccessRequirements()

  object Full : AccessRequirements()

  companion object {
    @JvmField
    val EMPTY: AccessRequirements = Listed(emptyList())
  }
}

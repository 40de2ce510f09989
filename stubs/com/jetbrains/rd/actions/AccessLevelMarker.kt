// Stand-in for the host IDE platform: an access level of a guest; a higher ordinal grants more.
package com.jetbrains.rd.actions

interface AccessLevelMarker {
  val ordinal: Int
}

// Stand-in for the host IDE platform: constants of the remote-development protocol.
package com.jetbrains.rd.platform

object RdConstants {
  /** Characters a user's display name may not hold. */
  val notAllowedNameCharactersRegex = Regex("[\\p{Cntrl}<>&\"'/\\\\]")
}

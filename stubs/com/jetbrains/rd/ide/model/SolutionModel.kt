// Stand-in for the host IDE platform: the protocol model of the solutions opened for clients.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.ViewableMap

class SolutionModel {
  val solutions = ViewableMap<String, Solution>()
}

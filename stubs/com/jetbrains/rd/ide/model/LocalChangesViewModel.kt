// Stand-in for the host IDE platform: the protocol model of a guest's local-changes view: the window the host opened
// for it and the ids of its tree's nodes, in tree order.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property

class LocalChangesViewModel {
  val windowId = Property<Int?>(null)
  val nodeIds = Property<List<Int>>(emptyList())
}

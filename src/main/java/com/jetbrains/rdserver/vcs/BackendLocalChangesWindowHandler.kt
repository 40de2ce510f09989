package com.jetbrains.rdserver.vcs

import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder

/** One local-changes window of a guest: the tree it shows and the ids its nodes are known by on the client. */
class BackendLocalChangesWindowHandler {
  private val nodeIds = ThreadSafeIdHolder()
  @Volatile
  private var nodes = emptyMap<Int, ChangesBrowserNode<*>>()

  /** The window now shows the tree under [root]: returns the ids of its nodes in tree order; other nodes are gone. */
  fun updateTree(root: ChangesBrowserNode<*>): List<Int> {
    nodes = root.preorderEnumeration().asSequence().filterIsInstance<ChangesBrowserNode<*>>().associateBy { nodeIds.getId(it) }
    return nodes.keys.toList()
  }

  fun getNodeById(id: Int): ChangesBrowserNode<*>? = nodes[id]
}

// Stand-in for the host IDE platform: the project's local changes, as the tree a changes view shows (a node per
// changed file under the root, the same node while the file stays changed); the project's listeners hear each change.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode
import com.intellij.util.messages.Topic
import javax.swing.tree.DefaultMutableTreeNode

@Service(Service.Level.PROJECT)
class ChangeListManager(private val project: Project) {
  val changesTree = ChangesBrowserNode<Any>(project.name)

  fun addChange(file: String) = changed { changesTree.add(ChangesBrowserNode(file)) }

  fun removeChange(file: String) = changed {
    changesTree.children().toList().firstOrNull { (it as DefaultMutableTreeNode).userObject == file }?.let { changesTree.remove(it as DefaultMutableTreeNode) }
  }

  private fun changed(change: () -> Unit) {
    synchronized(changesTree) { change() }
    project.messageBus.syncPublisher(ChangeListListener.TOPIC).changeListUpdateDone()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ChangeListManager = project.getService(ChangeListManager::class.java)
  }
}

fun interface ChangeListListener {
  fun changeListUpdateDone()

  companion object {
    @JvmField
    val TOPIC = Topic("change list updates", ChangeListListener::class.java)
  }
}

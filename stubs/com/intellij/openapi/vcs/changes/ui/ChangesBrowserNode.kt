// Stand-in for the host IDE platform: a node of a changes tree.
package com.intellij.openapi.vcs.changes.ui

import javax.swing.tree.DefaultMutableTreeNode

open class ChangesBrowserNode<T>(userObject: T) : DefaultMutableTreeNode(userObject)

// Stand-in for the host IDE platform: a queue that merges updates over a time span.
package com.intellij.util.ui.update

import com.intellij.openapi.Disposable
import javax.swing.JComponent

open class MergingUpdateQueue(
  val name: String,
  val mergingTimeSpan: Int,
  val isActive: Boolean,
  val modalityStateComponent: JComponent?,
  val parent: Disposable?
)

// Stand-in for the host IDE platform: the messages service (an application service a plugin may override) and
// its platform implementation, which shows the dialog (headless: asks the test dialog).
package com.intellij.ui.messages

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.TestDialogManager
import java.awt.Component
import javax.swing.Icon

interface MessagesService {
  fun showMessageDialog(project: Project?, parentComponent: Component?, message: String?, title: String?,
                        options: Array<out String>, defaultOptionIndex: Int, focusedOptionIndex: Int, icon: Icon?,
                        doNotAskOption: DoNotAskOption?, alwaysUseIdeaUI: Boolean, helpId: String?): Int

  companion object {
    private val platform = MessagesServiceImpl()

    @JvmStatic
    fun getInstance(): MessagesService =
      runCatching { ApplicationManager.getApplication().getService(MessagesService::class.java) }.getOrNull() ?: platform
  }
}

open class MessagesServiceImpl : MessagesService {
  override fun showMessageDialog(project: Project?, parentComponent: Component?, message: String?, title: String?,
                                 options: Array<out String>, defaultOptionIndex: Int, focusedOptionIndex: Int, icon: Icon?,
                                 doNotAskOption: DoNotAskOption?, alwaysUseIdeaUI: Boolean, helpId: String?): Int =
    TestDialogManager.testDialog.show(message)
}

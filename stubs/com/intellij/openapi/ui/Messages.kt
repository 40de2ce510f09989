// Stand-in for the host IDE platform: message boxes, shown through the application's messages service. Headless,
// the platform's dialog is answered by the test dialog (OK, the first option, unless a test sets another).
package com.intellij.openapi.ui

import com.intellij.CommonBundle
import com.intellij.openapi.project.Project
import com.intellij.ui.messages.MessagesService
import javax.swing.Icon

fun interface TestDialog {
  fun show(message: String?): Int

  companion object {
    @JvmField val DEFAULT = TestDialog { 0 }
  }
}

object TestDialogManager {
  @Volatile
  var testDialog: TestDialog = TestDialog.DEFAULT

  @JvmStatic
  fun setTestDialog(dialog: TestDialog?): TestDialog = testDialog.also { testDialog = dialog ?: TestDialog.DEFAULT }
}

object Messages {
  const val OK = 0
  const val YES = 0
  const val NO = 1
  const val CANCEL = 2

  @JvmStatic
  fun showYesNoDialog(project: Project?, message: String?, title: String?, icon: Icon?): Int =
    MessagesService.getInstance().showMessageDialog(project, null, message, title,
                                                    arrayOf(CommonBundle.getYesButtonText(), CommonBundle.getNoButtonText()),
                                                    0, -1, icon, null, false, null)
}

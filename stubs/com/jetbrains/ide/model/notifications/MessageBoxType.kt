// Stand-in for the host IDE platform: the protocol model's kinds of message box.
package com.jetbrains.ide.model.notifications

enum class MessageBoxType { OK, OKCANCEL, YESNO, YESNOCANCEL }

package com.jetbrains.rdserver.ui.popup.settings

/** When the child popup of a menu line shows. */
enum class BeChildPopupBehavior {
  ShowOnButtonClick
}

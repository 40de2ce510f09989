// Stand-in for the host IDE platform: a client's UI model; the popups shown to it by id.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.ViewableMap

class UIAutomationInteractionModel {
  val popups = ViewableMap<Int, BeAbstractPopup>()
}

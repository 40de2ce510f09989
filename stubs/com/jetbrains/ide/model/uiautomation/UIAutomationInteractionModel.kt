// Stand-in for the host IDE platform: a client's UI model: the protocol of each client, the popups shown to it by id.
package com.jetbrains.ide.model.uiautomation

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.ViewableMap

class UIAutomationInteractionModel {
  val clientProtocols: MutableMap<ClientId?, Protocol> = mutableMapOf()
  val popups = ViewableMap<Int, BeAbstractPopup>()
}

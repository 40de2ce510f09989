// Stand-in for the host IDE platform: the UI automation model; the protocol of each client.
package com.jetbrains.ide.model.uiautomation

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.framework.Protocol

class UIAutomationInteractionModel {
  val clientProtocols: MutableMap<ClientId?, Protocol> = mutableMapOf()
}

/*
 * Warns that a client's protocol model differs from the host's, naming the model, the client and
 * the project.
 */
package com.jetbrains.rdserver.access

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager

/** Reports a client whose protocol models differ from the host's. */
internal class OutOfSyncModelsHandler(private val session: ClientSession, private val toClientId: (String) -> ClientId) {
  fun invoke(clientId: ClientId?, model: String, project: Project, uiAutomationModel: UIAutomationInteractionModel, listenerManager: PerClientProtocolExtListenerManager) {
    // A null clientId falls back to the session's user id, turned into a ClientId by [toClientId].
    // That id is empty until the certificate is set in the session.
    val client = clientId ?: toClientId(session.userId())
    LogProvider.logger().warn("${session.logPrefix}Model '$model' of client $client in ${project.name} is out of sync with the host's")
  }
}

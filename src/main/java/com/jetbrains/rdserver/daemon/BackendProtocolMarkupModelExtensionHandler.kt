package com.jetbrains.rdserver.daemon

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime

/** Serves the protocol extensions of a guest's markup model while they are bound to a contributor. */
interface BackendProtocolMarkupModelExtensionHandler {
  fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor)

  companion object {
    val EP_NAME = ExtensionPointName<BackendProtocolMarkupModelExtensionHandler>("com.jetbrains.rdserver.protocolMarkupModelExtensionHandler")
  }
}

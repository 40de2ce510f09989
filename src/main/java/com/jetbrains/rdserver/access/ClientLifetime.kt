package com.jetbrains.rdserver.access

import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** The lifetime of a connected client: ending it disconnects the client. */
class ClientLifetime(val lifetimeDefinition: LifetimeDefinition) {
  fun terminate() = lifetimeDefinition.terminate()
}

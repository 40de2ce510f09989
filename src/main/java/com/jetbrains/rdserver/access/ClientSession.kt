/*
 * Keeps one accepted connection's lifetime, wire and settings together for the code that starts
 * its session. The client's certificate arrives later in [clientRef], and until then the user id
 * is empty.
 */
package com.jetbrains.rdserver.access

import com.jetbrains.rd.platform.codeWithMe.protocol.ICodeWithMeWire
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlin.jvm.internal.Ref

/** One accepted connection: its lifetime, its wire and, once known, the client's certificate. */
internal class ClientSession(
  val accessHelper: AccessHelper,
  val lifetimeDefinition: LifetimeDefinition,
  val transport: ICodeWithMeWire,
  val wireSettings: Map<String, String> = emptyMap(),
  val serverHost: String? = null,
  val token: String? = null
) {
  val clientRef = Ref.ObjectRef<ClientCertificateInfo>()

  /**
   * Starts log lines with the wire's id, e.g. "[example-wire] ".
   */
  val logPrefix: String get() = "[${transport.id}] "

  /**
   * Gives an empty string while clientRef holds nothing or its client id has no value.
   */
  fun userId(): String = clientRef.element?.clientId?.value ?: ""
}

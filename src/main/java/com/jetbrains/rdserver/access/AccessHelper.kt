package com.jetbrains.rdserver.access

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.connection.TransportType
import com.jetbrains.rd.platform.codeWithMe.certificates.HostCertificate
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicConnection

/** Lets guests into the project. */
class AccessHelper(private val project: Project) {
  companion object {
    val logger = Logger.getInstance(AccessHelper::class.java)

    @JvmStatic
    fun getInstance(project: Project): AccessHelper = project.getService(AccessHelper::class.java)
  }

  /** A guest's connection came in over [transportType], secured with [hostCertificate]. */
  fun acceptConnection(connection: QuicConnection, transportType: TransportType, hostCertificate: HostCertificate) {
    logger.info("Accepted a $transportType connection from ${connection.remoteAddress}")
  }
}

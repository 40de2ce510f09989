// Stand-in for the host IDE platform: the host's certificate that guests' connections are secured with.
package com.jetbrains.rd.platform.codeWithMe.certificates

class HostCertificate

object HostCertificateProvider {
  private val certificate by lazy { HostCertificate() }

  @JvmStatic
  fun getDefaultCertificate(): HostCertificate = certificate
}

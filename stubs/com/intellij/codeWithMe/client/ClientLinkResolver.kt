// Stand-in for the host IDE platform: resolves a join link to the client download that fits a build.
package com.intellij.codeWithMe.client

import com.jetbrains.codeWithMe.model.ClientBuildInfo
import com.jetbrains.codeWithMe.model.ClientDownloadInfo
import java.net.URI

class ClientEnvironment(val os: String, val arch: String) {
  companion object {
    @JvmStatic
    fun current(): ClientEnvironment = ClientEnvironment(System.getProperty("os.name"), System.getProperty("os.arch"))
  }
}

object ClientLinkResolver {
  /** The download of the client for [buildInfo] from the link's host, with the link. */
  fun resolve(link: URI, buildInfo: ClientBuildInfo): Pair<ClientDownloadInfo, URI> {
    val base = URI(link.scheme, link.authority, "/", null, null)
    return ClientDownloadInfo(base.resolve("client/${buildInfo.build}"), base.resolve("jre/${buildInfo.build}")) to link
  }
}

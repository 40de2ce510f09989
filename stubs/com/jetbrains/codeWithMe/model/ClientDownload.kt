// Stand-in for the host IDE platform: protocol models of a client's build and download.
package com.jetbrains.codeWithMe.model

import com.intellij.codeWithMe.client.ClientEnvironment
import java.net.URI

class ClientBuildInfo(val build: String, val environment: ClientEnvironment)

class ClientDownloadInfo(private val primary: URI, private val secondary: URI) {
  fun primaryDownloadUrl(): URI = primary
  fun secondaryDownloadUrl(): URI = secondary
}

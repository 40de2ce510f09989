// Stand-in for the host IDE platform: checks a client download URL.
package com.intellij.remoteDev.downloader

import java.net.URI

object CodeWithMeClientDownloader {
  fun isValidDownloadUrl(url: URI): Boolean = url.scheme in setOf("http", "https") && !url.host.isNullOrEmpty()
}

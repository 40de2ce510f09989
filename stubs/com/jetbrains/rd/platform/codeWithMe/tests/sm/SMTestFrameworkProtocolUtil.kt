// Stand-in for the host IDE platform: a test's location url as the protocol carries it.
package com.jetbrains.rd.platform.codeWithMe.tests.sm

import java.net.URLEncoder

object SMTestFrameworkProtocolUtil {
  @JvmStatic
  fun encodeLocationUrl(locationUrl: String?): String? = locationUrl?.let { URLEncoder.encode(it, Charsets.UTF_8) }
}

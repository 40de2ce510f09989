// Stand-in for the host IDE platform: the SHA3-256 fingerprint of a certificate, in hex.
package com.jetbrains.rd.platform.util

import java.security.MessageDigest
import java.security.cert.X509Certificate

fun getSha3Fingerprint(certificate: X509Certificate): String =
  MessageDigest.getInstance("SHA3-256").digest(certificate.encoded).joinToString("") { "%02x".format(it) }

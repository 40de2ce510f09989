/*
 * Tests how ClientCertificateInfo reads a subject and issuer certificate pair made by the test
 * helper. It checks which fields come from which certificate and that the order within the pair
 * does not matter. It also checks which inputs are refused, and with which exception.
 */
package com.jetbrains.rdserver.access

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.platform.util.getSha3Fingerprint
import example.ClientCertificates
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ClientCertificateInfoTest {
  @Test
  fun `a pair in either order gives the subject's fields and the issuer's fingerprint`() {
    val (subject, issuer) = ClientCertificates.make("client-7", "Ann <Lee>", "Reviewer", serialNumber = "A-12", pseudonym = "ann")
    // Both orders are checked, so the subject must be found by content, not by position.
    for (pair in listOf(listOf(subject, issuer), listOf(issuer, subject))) {
      val info = ClientCertificateInfo(pair)
      assertEquals(ClientId("client-7"), info.clientId)
      // The name given to the helper as "Ann <Lee>" comes back as "Ann Lee".
      assertEquals("Ann Lee", info.commonName)
      assertEquals("Reviewer", info.title)
      assertEquals("A-12", info.serialNumber)
      assertEquals("ann", info.pseudonym)
      assertEquals(subject.notBefore, info.notBefore)
      // Every other field comes from the subject, but the fingerprint is the issuer's.
      assertEquals(getSha3Fingerprint(issuer), info.fingerprint)
    }
  }

  @Test
  fun `a pair that does not chain, a single certificate and a subject without a title are refused`() {
    val (subject, _) = ClientCertificates.make("client-1", "One")
    val (_, otherIssuer) = ClientCertificates.make("client-2", "Two")
    // Certificates from two separate pairs do not chain, and this fails with
    // IllegalStateException.
    assertThrows<IllegalStateException> { ClientCertificateInfo(listOf(subject, otherIssuer)) }
    // A lone certificate fails as an argument error instead.
    assertThrows<IllegalArgumentException> { ClientCertificateInfo(listOf(subject)) }
    // A subject made without a title is refused as an illegal state.
    assertThrows<IllegalStateException> { ClientCertificateInfo(ClientCertificates.make("client-3", "Three", title = null)) }
  }
}

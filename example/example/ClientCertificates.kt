// Plays the guest's part in making its certificate pair: a key of its own (the issuer) signs the certificate
// that names the guest.
package example

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date

/**
 * Two key pairs and two certificates come out of one make call: the issuer's key signs the guest's
 * certificate, and the issuer's certificate signs itself.
 */
object ClientCertificates {
  /**
   * Each call makes a fresh 256-bit EC key pair, so the guest and the issuer never share a key.
   */
  private fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

  /**
   * The certificate carries the public half of [publicKey], and the private key of [signer] signs
   * it with SHA256withECDSA.
   */
  private fun certificate(subject: X500Name, issuer: X500Name, publicKey: KeyPair, signer: KeyPair): X509Certificate {
    val now = System.currentTimeMillis()
    // The serial number is the current time in milliseconds. Validity runs from one minute before
    // now (60 000 ms) to 24 hours after it (86 400 000 ms).
    val builder = JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000), subject, publicKey.public)
    return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(signer.private)))
  }

  /** The guest's certificate and the one of its issuer, in this order. */
  fun make(clientId: String, name: String, title: String? = "Guest", serialNumber: String? = null, pseudonym: String? = null): List<X509Certificate> {
    val issuerKey = keyPair()
    // The issuer's name is the guest's name followed by " issuer", e.g. "CN=Example Guest issuer".
    val issuer = X500Name("CN=$name issuer")
    // The title is added only when it is not null, so the default adds "Guest" and passing null
    // leaves it out. The serial number and the pseudonym are added only when given.
    val subject = X500NameBuilder(BCStyle.INSTANCE).apply {
      addRDN(BCStyle.CN, name)
      title?.let { addRDN(BCStyle.T, it) }
      addRDN(BCStyle.UNIQUE_IDENTIFIER, clientId)
      serialNumber?.let { addRDN(BCStyle.SERIALNUMBER, it) }
      pseudonym?.let { addRDN(BCStyle.PSEUDONYM, it) }
    }.build()
    // The guest's certificate holds a new key and is signed by issuerKey. The issuer's certificate
    // has the same name as subject and issuer and is signed by its own key.
    return listOf(certificate(subject, issuer, keyPair(), issuerKey), certificate(issuer, issuer, issuerKey, issuerKey))
  }
}

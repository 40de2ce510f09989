/*
 * Builds a client identity from two X.509 certificates. The constructor checks that there are
 * exactly two, works out which one issued the other, and reads the subject's name attributes into
 * filtered fields. The fingerprint is taken from the issuing certificate. Message and regex text
 * comes from decode, which reads array slots that unpackChunks fills once during companion
 * initialization and caches each unmasked result, so those companion fields must exist before any
 * decode call.
 */
package com.jetbrains.rdserver.access

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.platform.util.getSha3Fingerprint
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle

internal class ClientCertificateInfo(certificates: List<X509Certificate>) {

    /**
     * Kotlin runs init blocks and initializers in declaration order, so this check throws
     * IllegalArgumentException with the count and certificates before the indexing below can fail.
     */
    init {
        require(certificates.size == 2) { "${decode(-1558160160 - 5832, -1558160160 - 22925, 27700980903798L.toInt())}${certificates.size}${decode(-1558160160 - 5829, -1558160160 - -3122, 27700980903798L.toInt())}${certificates.joinToString { it.toString() }}" }
    }

    val serialNumber: String?
    val commonName: String
    val clientId: ClientId
    val title: String
    val fingerprint: String
    val pseudonym: String?
    val notBefore: Date

    init {
        // Either certificate may come first; the one issued by the other is the subject certificate.
        val (certificate, issuerCertificate) = when {
            // When certificate 0's subject is certificate 1's issuer, certificate 1 is the
            // subject; the next branch is the mirror case, and a pair matching neither way fails
            // through error.
            certificates[0].subjectX500Principal == certificates[1].issuerX500Principal -> certificates[1] to certificates[0]
            certificates[0].issuerX500Principal == certificates[1].subjectX500Principal -> certificates[0] to certificates[1]
            else -> error(decode(-1558160160 - 5830, -1558160160 - 3231, 27700980903798L.toInt()))
        }
        val x500Name = X500Name.getInstance(certificate.subjectX500Principal.encoded)
        notBefore = certificate.notBefore
        serialNumber = getAttributeValue(x500Name, BCStyle.SERIALNUMBER)?.removeInvalidChars()
        // Common name, title and unique identifier are mandatory: a missing or ambiguous value
        // makes error throw, while serial number and pseudonym may stay null.
        commonName = getAttributeValue(x500Name, BCStyle.CN)?.removeNotAllowedNameChars()?: error(decode(-1558160160 - 5840, 1558160160 + 9895, 27700980903798L.toInt()))
        title = getAttributeValue(x500Name, BCStyle.T)?.removeInvalidChars() ?: error(decode(-1558160160 - 5838, 1558160160 - 5332, 27700980903798L.toInt()))
        clientId = ClientId(getAttributeValue(x500Name, BCStyle.UNIQUE_IDENTIFIER)?.removeInvalidChars() ?: error(decode(-1558160160 - 5844, 1558160160 + 19169, 27700980903798L.toInt())))
        fingerprint = getSha3Fingerprint(issuerCertificate)
        // Unlike the other attributes, pseudonym keeps its characters unfiltered.
        pseudonym = getAttributeValue(x500Name, BCStyle.PSEUDONYM)
    }

    private fun String.removeInvalidChars(): String {
        return replace(invalidCharsRegex, "")
    }

    private fun String.removeNotAllowedNameChars(): String {
        return replace(RdConstants.notAllowedNameCharactersRegex, "")
    }

    /**
     * Every type-value pair of each RDN containing the type is collected, so singleOrNull yields
     * null both when the attribute is absent and when two values appear, such as a repeated
     * attribute or a multi-valued RDN.
     */
    private fun getAttributeValue(x500Name: X500Name, attributeType: ASN1ObjectIdentifier): String? {
        return x500Name.getRDNs(attributeType)
            .flatMap { rdn -> rdn.typesAndValues.toList() }
            .map { it.value.toString() }.singleOrNull()
    }

    companion object {
        private val chunkKey = intArrayOf(73, 28, 4, 125, 17, 111, 3)

        /**
         * Holds 256 entries, so any low byte used as an index in decode is in range.
         */
        private val substitutionTable = intArrayOf(
            141, 76, 54, 189, 161, 113, 155, 10, 95, 108,
            62, 156, 226, 212, 207, 146, 130, 114, 6, 250,
            176, 213, 188, 40, 128, 107, 60, 35, 240, 232,
            255, 219, 140, 37, 70, 27, 90, 191, 196, 112,
            230, 3, 220, 192, 72, 106, 129, 66, 144, 152,
            254, 137, 151, 136, 78, 215, 39, 166, 246, 82,
            74, 205, 46, 61, 206, 77, 204, 209, 100, 105,
            2, 24, 123, 134, 185, 88, 235, 45, 115, 243,
            4, 71, 241, 253, 67, 143, 245, 38, 175, 117,
            23, 44, 52, 211, 65, 118, 92, 121, 154, 43,
            228, 214, 42, 182, 124, 93, 15, 217, 216, 69,
            97, 98, 16, 131, 26, 33, 168, 198, 28, 148,
            145, 153, 139, 221, 34, 58, 91, 183, 163, 7,
            157, 247, 165, 203, 94, 101, 120, 21, 181, 222,
            199, 160, 81, 180, 47, 194, 193, 5, 249, 36,
            184, 80, 125, 57, 169, 19, 195, 251, 132, 89,
            186, 234, 149, 17, 83, 99, 84, 20, 178, 147,
            102, 56, 173, 119, 200, 179, 116, 244, 252, 202,
            85, 201, 0, 29, 237, 41, 79, 162, 32, 159,
            49, 239, 172, 122, 238, 18, 229, 55, 187, 111,
            9, 22, 8, 1, 233, 164, 190, 210, 167, 138,
            208, 218, 110, 50, 12, 174, 31, 224, 127, 231,
            227, 30, 11, 142, 63, 225, 223, 109, 14, 104,
            236, 68, 171, 59, 197, 75, 48, 51, 53, 158,
            135, 126, 150, 177, 242, 103, 64, 13, 87, 25,
            96, 248, 73, 133, 170, 86
        )

        /**
         * The second call starts at the slot count returned by the first, so both fill one 20-slot
         * array; more chunks would throw ArrayIndexOutOfBoundsException.
         */
        private val encryptedStrings: Array<String?> = arrayOfNulls<String>(20).also { strings ->
            val count = unpackChunks("", 19, 29, strings, 0)
            unpackChunks("", 17, 14, strings, count)
        }

        private val decodedStrings = arrayOfNulls<String>(20)

        /**
         * Declared after encryptedStrings and decodedStrings because companion properties
         * initialize in order and this initializer already calls decode.
         */
        private val invalidCharsRegex = Regex(decode(-1309389300 - -24977, -1309389300 - -26431, 37231762114277L.toInt()))

        // Splits a blob of length-prefixed chunks and unmasks each chunk into the target array.
        private fun unpackChunks(blob: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            if (blob.isEmpty()) return count
            while (true) {
                val chars = blob.substring(offset, offset + length).toCharArray()
                for (index in chars.indices) {
                    // XOR with seed and the position's key entry (index 8 uses chunkKey[1]) undoes
                    // itself when applied twice.
                    chars[index] = (chars[index].code xor (seed xor chunkKey[index % 7])).toChar()
                }
                target[count++] = String(chars).intern()
                offset += length
                if (offset >= blob.length) {
                    return count
                }
                // Each later chunk's length is the code of the one character before it, so a
                // length running past the blob's end makes substring throw.
                length = blob[offset].code
                offset++
            }
        }

        // Decodes an obfuscated string constant and caches the result.
        private fun decode(id: Int, salt: Int, methodKey: Int): String {
            // The result can be any 16-bit value, but only slots 0 to 19 exist; getOrNull turns an
            // out-of-range or empty slot into an empty string rather than an exception.
            val index = (id xor methodKey xor 0x296b) and 0xffff
            if (encryptedStrings.getOrNull(index) == null) return ""
            if (decodedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // Even and odd positions get separate keys from the low and second bytes of salt
                // xor methodKey, each reduced by this value and wrapped into 0..255: a byte of 10
                // with shift 30 gives -20, then 236.
                val shift = substitutionTable[chars[0].code and 0xff]
                val mixed = salt xor methodKey
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key rotates right by three within eight bits and absorbs the
                        // just-decoded character (key 1 becomes 32 before the xor), so each output
                        // depends on earlier ones of its parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Later calls for this slot skip the loop and return the cached interned string.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}

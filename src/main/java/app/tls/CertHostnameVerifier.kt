/*
 * Checks a TLS host name against the subject alternative names of the peer's first certificate.
 * verify rejects non-ASCII hosts, then matchesCertificate compares IP hosts with iPAddress entries
 * in canonical form, and other hosts with dNSName entries, allowing one leftmost wildcard label.
 * No other certificate field is consulted, so a certificate without a matching entry fails.
 */
package app.tls

import okhttp3.internal.canParseAsIpAddress
import okhttp3.internal.toCanonicalHost
import okio.utf8Size
import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSession

internal object CertHostnameVerifier : HostnameVerifier {

    /**
     * Collects the string values of the given name type, skipping short or null entries; an absent
     * extension or a parse error yields an empty list.
     */
    fun getSubjectAltNames(certificate: X509Certificate, type: Int): List<String> {
        val result: MutableList<String> = ArrayList()
        try {
            val subjectAltNames: Collection<List<*>> =
                certificate.subjectAlternativeNames ?: return emptyList()
            for (entry in subjectAltNames) {
                if (entry == null || entry.size < 2) continue
                if (entry[0] != type) continue
                val altName = entry[1] ?: continue
                result.add(altName as String)
            }
            return result
        } catch (e: CertificateParsingException) {
            return emptyList()
        }
    }

    fun matchesCertificate(host: String, certificate: X509Certificate): Boolean {
        var hostName = host
        if (hostName.canParseAsIpAddress()) {
            val hostCanonical = hostName.toCanonicalHost()
            // 7 = iPAddress entries
            val altNames = getSubjectAltNames(certificate, 7)
            if (altNames.isNotEmpty()) {
                for (entry in altNames) {
                    // Canonicalizing both sides lets the same address match in different
                    // notations, such as IPv6 with or without zero compression.
                    if (hostCanonical == entry.toCanonicalHost()) return true
                }
                return false
            }
        } else {
            // Only plain ASCII hosts are lowercased
            if (hostName.length == hostName.utf8Size().toInt()) {
                hostName = hostName.lowercase(Locale.US)
            }
            // 2 = dNSName entries
            val altNames = getSubjectAltNames(certificate, 2)
            if (altNames.isNotEmpty()) {
                for (name in altNames) {
                    // An empty name, a leading dot or a trailing double dot on either side skips
                    // this entry.
                    if (hostName.isNotEmpty() && !hostName.startsWith(".") && !hostName.endsWith("..") &&
                        name.isNotEmpty() && !name.startsWith(".") && !name.endsWith("..")
                    ) {
                        // Both sides get a trailing dot, so absolute and relative forms compare
                        // equal, e.g. a.example.com and a.example.com.
                        val withTrailingDot = if (!hostName.endsWith(".")) "$hostName." else hostName
                        var entryNormalized = if (!name.endsWith(".")) "$name." else name
                        if (entryNormalized.length == entryNormalized.utf8Size().toInt()) {
                            entryNormalized = entryNormalized.lowercase(Locale.US)
                        }
                        if (!entryNormalized.contains("*")) {
                            if (withTrailingDot == entryNormalized) return true
                        } else if (entryNormalized.startsWith("*.") &&
                            entryNormalized.indexOf('*', 1) == -1 &&
                            withTrailingDot.length >= entryNormalized.length &&
                            "*." != entryNormalized
                        ) {
                            // Only a leading "*." with no other asterisk, not a bare "*.", and no
                            // longer than the host gets here; suffix keeps its dot, e.g.
                            // ".example.com.".
                            val suffix = entryNormalized.substring(1)
                            if (withTrailingDot.endsWith(suffix)) {
                                // The wildcard must not span more than one label
                                val prefixLength = withTrailingDot.length - suffix.length
                                // The part before the suffix must hold no dot: a.example.com.
                                // matches *.example.com., but a.b.example.com. leaves "a.b" and
                                // fails.
                                if (prefixLength <= 0 || withTrailingDot.lastIndexOf('.', prefixLength - 1) == -1) {
                                    return true
                                }
                            }
                        }
                    }
                }
                // Once dNSName entries exist, no match means false.
                return false
            }
        }
        return false
    }

    /**
     * A non-ASCII host fails before the certificate is read, and an SSLException while reading the
     * peer certificates gives false.
     */
    override fun verify(host: String, session: SSLSession): Boolean =
        host.length == host.utf8Size().toInt() &&
            try {
                matchesCertificate(host, session.peerCertificates[0] as X509Certificate)
            } catch (e: SSLException) {
                false
            }
}

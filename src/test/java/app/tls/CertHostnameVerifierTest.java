/*
 * Checks CertHostnameVerifier with certificates built by okhttp-tls. IP hosts match only IP
 * address names, a wildcard covers the single leftmost label, and trailing dots and ASCII case are
 * ignored. verify also refuses non-ASCII hosts that matchesCertificate alone accepts.
 */
package app.tls;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;

import okhttp3.tls.HeldCertificate;

import org.junit.Test;

public class CertHostnameVerifierTest {
    private static final CertHostnameVerifier V = CertHostnameVerifier.INSTANCE;

    /**
     * Builds a self-signed certificate whose subject alternative names are exactly the given
     * strings; the builder decides for each string whether it is an IP or a DNS name.
     */
    private static X509Certificate cert(String... names) {
        HeldCertificate.Builder builder = new HeldCertificate.Builder();
        for (String name : names) builder.addSubjectAlternativeName(name);
        return builder.build().certificate();
    }

    @Test
    public void ipHostsMatchIpAddressNamesOnly() throws Exception {
        // "::1" and the fully written form name the same address, so matching compares addresses,
        // not text.
        assertTrue(V.matchesCertificate("0:0:0:0:0:0:0:1", cert("::1")));
        // A DNS host does not match an IP address name, even when the host is the loopback name.
        assertFalse(V.matchesCertificate("localhost", cert("127.0.0.1")));
        // okhttp-tls writes IP text as an iPAddress name: the DNS name is edited into the bytes.
        String der = new String(cert("127.0.0.x").getEncoded(), ISO_8859_1).replace("127.0.0.x", "127.0.0.1");
        X509Certificate dnsNamed = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der.getBytes(ISO_8859_1)));
        assertEquals("[[2, 127.0.0.1]]", String.valueOf(dnsNamed.getSubjectAlternativeNames()));
        assertFalse(V.matchesCertificate("127.0.0.1", dnsNamed));
    }

    @Test
    public void aWildcardCoversExactlyOneLabel() {
        X509Certificate c = cert("*.example.com");
        assertTrue(V.matchesCertificate("a.example.com", c));
        // Two labels under the wildcard, and the bare domain with none, both fail.
        assertFalse(V.matchesCertificate("a.b.example.com", c));
        assertFalse(V.matchesCertificate("example.com", c));
    }

    @Test
    public void trailingDotsAndAsciiCaseDoNotMatter() {
        X509Certificate c = cert("Host.Example.com.", "*.example.org");
        assertTrue(V.matchesCertificate("host.example.com", c));
        assertTrue(V.matchesCertificate("A.EXAMPLE.ORG.", c));
    }

    @Test
    public void verifyRefusesNonAsciiHosts() {
        X509Certificate c = cert("*.example.com");
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SSLSession.class}, (proxy, method, args) -> new Certificate[] {c});
        assertTrue(V.verify("a.example.com", session));
        // matchesCertificate accepts the non-ASCII label under the wildcard, so the false from
        // verify comes from verify's own check.
        assertTrue(V.matchesCertificate("ä.example.com", c));
        assertFalse(V.verify("ä.example.com", session));
    }
}

/*
 * Starts a local DoH server over plain HTTP on a loopback port before any test. It points both the
 * cloudflare and google resolver URLs and bootstrap addresses at it through system properties, so
 * Providers' resolvers ask it. Tests then play a WAV served by Media in cloudflare mode, once with
 * a name only this server knows and once with localhost, and inspect the mode client's DNS chain
 * and hostname verifier.
 */
package com.fenleto.app;

import static org.junit.Assert.*;

import app.player.ChainedDns;
import app.player.Providers;
import app.tls.CertHostnameVerifier;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Providers keeps the DoH resolvers and mode clients per sandbox: the tests that need them stay in this class. */
@RunWith(RobolectricTestRunner.class)
public class DnsModeTest {
    /** Only the DoH server knows it; a public suffix, as DnsOverHttps asks nothing for private hosts (localhost). */
    static final String HOST = "media.fenleto.test";
    /**
     * Synchronized because the server's handler thread adds names while the test thread reads
     * them; names from every test in the class accumulate here.
     */
    static final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    static HttpServer doh;

    @BeforeClass
    public static void pointDohHere() throws IOException {
        // Port 0 takes a free port, read back through getAddress when the properties are set.
        doh = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        doh.createContext("/dns-query", x -> {
            // substring(4) drops the four-character parameter prefix of the query, leaving the
            // base64url message.
            byte[] q = Base64.getUrlDecoder().decode(x.getRequestURI().getQuery().substring(4));
            StringJoiner name = new StringJoiner(".");
            // The question name starts after the 12-byte header as length-prefixed labels ending
            // at a zero byte. For "a.b", the label at 12 reads "a", the one at 14 reads "b", and
            // the zero at 16 stops the loop.
            for (int i = 12; q[i] != 0; i += q[i] + 1) name.add(new String(q, i + 1, q[i], StandardCharsets.US_ASCII));
            asked.add(name.toString());
            boolean known = HOST.equals(name.toString());
            // The answer reuses the query's bytes, header and question, with room for one 16-byte
            // answer record.
            ByteBuffer a = ByteBuffer.allocate(q.length + 16).put(q);
            // The short at offset 6 is the answer count, 1 only for HOST; the flag word at offset
            // 2 differs between known and unknown names.
            a.putShort(2, (short) (known ? 0x8180 : 0x8182)).putShort(6, (short) (known ? 1 : 0));
            if (known) a.putInt(0xC00C0001).putShort((short) 1).putInt(60).putShort((short) 4).put(new byte[] {127, 0, 0, 1});
            // The length is position: the query plus 16 bytes when the name is known, the query
            // alone otherwise.
            x.sendResponseHeaders(200, a.position());
            x.getResponseBody().write(a.array(), 0, a.position());
            x.close();
        });
        doh.start();
        for (String resolver : new String[] {"cloudflare", "google"}) {
            System.setProperty("fenleto.doh." + resolver + ".url", "http://127.0.0.1:" + doh.getAddress().getPort() + "/dns-query");
            System.setProperty("fenleto.doh." + resolver + ".bootstrap", "127.0.0.1");
        }
    }

    @AfterClass
    public static void stopDoh() { doh.stop(0); }

    private static void playsInCloudflareMode(String host) throws IOException {
        // Closing Media at the end of the try shuts its server even when an assertion fails.
        try (Media media = new Media()) {
            media.files.put("/tone.wav", Media.wav(2000));
            Dart dart = new Dart();
            long id = dart.create();
            List<Map<String, Object>> events = dart.listen(id);
            // The URL pairs the given host with Media's port, so only name resolution decides
            // whether playback reaches Media.
            dart.player("open", id, "url", "http://" + host + ":" + media.server.getAddress().getPort() + "/tone.wav",
                    "isLive", false, "dns", "cloudflare");
            // Up to 10 s of looper time for a playing state.
            assertTrue(events.toString(), Dart.until(() -> Dart.hasState(events, "playing"), 10_000));
            dart.player("dispose", id);
        }
    }

    @Test
    public void aNameOnlyDohKnowsPlays() throws IOException {
        playsInCloudflareMode(HOST);
        // The host appears among the names asked only if the lookup went through the DoH server.
        assertTrue(asked.toString(), asked.contains(HOST));
    }

    @Test
    public void localhostFallsThroughToTheSystemDns() throws IOException {
        // DoH asks nothing for localhost, so reaching playing shows the chain fell through to
        // Dns.SYSTEM.
        playsInCloudflareMode("localhost");
    }

    @Test
    public void theModeClientAsksDohFirstAndChecksTlsHostNames() throws Exception {
        Dart dart = new Dart();
        long id = dart.create();
        // autoPlay is off; the open is only needed to build the cloudflare mode client, which
        // Providers.cache then holds.
        dart.player("open", id, "url", "http://localhost:9/none.wav", "isLive", false, "autoPlay", false, "dns", "cloudflare");
        OkHttpClient mode = (OkHttpClient) Providers.cache.get("cloudflare");
        dart.player("dispose", id);
        // The chain asks the DoH resolver first and the system resolver second.
        assertEquals(List.of(Providers.cloudflareDns.getValue(), Dns.SYSTEM), ((ChainedDns) mode.dns()).resolvers);
        assertSame(CertHostnameVerifier.INSTANCE, mode.hostnameVerifier());
        assertSame(CertHostnameVerifier.INSTANCE, ((OkHttpClient) Providers.clientProvider.getValue()).hostnameVerifier());
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate()).build();
        // Only the trust anchors change, to the test CA; DNS and the hostname verifier stay the
        // mode client's own, so the handshake outcome depends on the name check alone.
        OkHttpClient client = mode.newBuilder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager()).build();
        assertEquals(204, get(client, ca, "localhost"));
        // Both leaf certificates are signed by the trusted CA, but the URL host is always
        // localhost, so the one naming other.example fails the hostname check.
        assertThrows(SSLPeerUnverifiedException.class, () -> get(client, ca, "other.example"));
    }

    private static int get(OkHttpClient client, HeldCertificate ca, String name) throws IOException {
        // Each call starts a fresh HTTPS server with a leaf certificate naming only the given
        // name, and stops it in finally whatever the outcome.
        HeldCertificate cert = new HeldCertificate.Builder().signedBy(ca).addSubjectAlternativeName(name).build();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext()));
        server.createContext("/", x -> {
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        server.start();
        try (Response response = client.newCall(new Request.Builder()
                .url("https://localhost:" + server.getAddress().getPort() + "/").build()).execute()) {
            return response.code();
        } finally {
            server.stop(0);
        }
    }
}

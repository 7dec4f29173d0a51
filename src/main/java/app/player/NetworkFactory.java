/*
 * Builds the networking objects that Providers exposes lazily: a shared OkHttp client and two
 * DNS-over-HTTPS resolvers that send their queries through that same client. Building a resolver
 * reads Providers.clientProvider, so the first resolver built also builds the client. Any failure,
 * including a checked UnknownHostException from the bootstrap addresses or a malformed URL,
 * propagates out of invoke() unwrapped.
 */
package app.player;

import app.tls.CertHostnameVerifier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 builds the shared client; kind 1 builds the Cloudflare DNS-over-HTTPS resolver and any
 * other kind the Google one.
 * Each resolver's URL and bootstrap addresses can be pointed elsewhere with the system properties
 * fenleto.doh.<cloudflare|google>.url and .bootstrap (comma-separated IP addresses); without them
 * the public endpoints are used.
 */
public final class NetworkFactory implements Function0 {
    public final int kind;

    public NetworkFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                    TimeUnit timeUnit = TimeUnit.SECONDS;
                    Intrinsics.checkNotNullParameter(timeUnit, "unit");
                    // Connecting and each read are limited to 4 seconds, so a stalled request or
                    // DNS-over-HTTPS query fails instead of hanging.
                    clientBuilder.connectTimeout(4L, timeUnit);
                    clientBuilder.readTimeout(4L, timeUnit);
                    // Host names are checked against certificates by CertHostnameVerifier in place
                    // of OkHttp's default verifier.
                    clientBuilder.hostnameVerifier(CertHostnameVerifier.INSTANCE);
                    return clientBuilder.build();
                case 1:
                    DnsOverHttps.Builder cloudflareBuilder = new DnsOverHttps.Builder();
                    OkHttpClient cloudflareClient = (OkHttpClient) Providers.clientProvider.getValue();
                    Intrinsics.checkNotNullParameter(cloudflareClient, "client");
                    cloudflareBuilder.client(cloudflareClient);
                    cloudflareBuilder.url(HttpUrl.get(System.getProperty("fenleto.doh.cloudflare.url", "https://cloudflare-dns.com/dns-query")));
                    // The bootstrap addresses let the resolver reach its own DNS-over-HTTPS host
                    // without resolving that name through system DNS.
                    cloudflareBuilder.bootstrapDnsHosts(bootstrapHosts("fenleto.doh.cloudflare.bootstrap", "1.1.1.1,1.0.0.1"));
                    // Only IPv4 addresses are requested, so lookups through this resolver return
                    // no IPv6 results.
                    cloudflareBuilder.includeIPv6(false);
                    return cloudflareBuilder.build();
                default:
                    DnsOverHttps.Builder googleBuilder = new DnsOverHttps.Builder();
                    OkHttpClient googleClient = (OkHttpClient) Providers.clientProvider.getValue();
                    Intrinsics.checkNotNullParameter(googleClient, "client");
                    googleBuilder.client(googleClient);
                    googleBuilder.url(HttpUrl.get(System.getProperty("fenleto.doh.google.url", "https://dns.google/dns-query")));
                    googleBuilder.bootstrapDnsHosts(bootstrapHosts("fenleto.doh.google.bootstrap", "8.8.8.8,8.8.4.4"));
                    googleBuilder.includeIPv6(false);
                    return googleBuilder.build();
            }
        } catch (Throwable thrown) {
            // rethrow never returns normally; its RuntimeException return type only lets this
            // throw statement end the method for the compiler.
            throw rethrow(thrown);
        }
    }

    // The comma-separated addresses of the system property, else the defaults.
    private static List<InetAddress> bootstrapHosts(String property, String defaults) throws UnknownHostException {
        List<InetAddress> hosts = new ArrayList<>();
        for (String address : System.getProperty(property, defaults).split(",")) {
            hosts.add(InetAddress.getByName(address.trim()));
        }
        return hosts;
    }

    // Lets checked exceptions such as UnknownHostException pass through unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

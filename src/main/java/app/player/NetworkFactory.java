package app.player;

import O1.o_2;
import O1.s_2;
import O1.t_2;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 builds the shared client; kind 1 builds the Cloudflare DNS-over-HTTPS resolver and any
 * other kind the Google one.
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
                    s_2 clientBuilder = new s_2();
                    TimeUnit timeUnit = TimeUnit.SECONDS;
                    Intrinsics.checkNotNullParameter(timeUnit, "unit");
                    // Both timeouts set on the builder are 4 seconds.
                    clientBuilder.v = Q1.b_2.b(4L, timeUnit);
                    clientBuilder.w = Q1.b_2.b(4L, timeUnit);
                    return new t_2(clientBuilder);
                case 1:
                    P1.b_2 dnsOverHttpsBuilder = new P1.b_2();
                    // The resolvers take the client from Providers, so DNS queries carry its
                    // 4-second settings.
                    t_2 client = (t_2) Providers.clientProvider.a();
                    Intrinsics.checkNotNullParameter(client, "client");
                    dnsOverHttpsBuilder.b = client;
                    o_2 builder = new o_2();
                    builder.c(null, "https://cloudflare-dns.com/dns-query");
                    dnsOverHttpsBuilder.c = builder.a();
                    // getByName with a literal IP address parses it without a DNS lookup, so these
                    // addresses need no resolver of their own.
                    dnsOverHttpsBuilder.d = p1.g_2.W(new InetAddress[]{InetAddress.getByName("1.1.1.1"), InetAddress.getByName("1.0.0.1")});
                    dnsOverHttpsBuilder.a = false;
                    return dnsOverHttpsBuilder.a();
                default:
                    P1.b_2 dns1 = new P1.b_2();
                    t_2 client2 = (t_2) Providers.clientProvider.a();
                    Intrinsics.checkNotNullParameter(client2, "client");
                    dns1.b = client2;
                    o_2 b = new o_2();
                    b.c(null, "https://dns.google/dns-query");
                    dns1.c = b.a();
                    dns1.d = p1.g_2.W(new InetAddress[]{InetAddress.getByName("8.8.8.8"), InetAddress.getByName("8.8.4.4")});
                    dns1.a = false;
                    return dns1.a();
            }
        } catch (Throwable thrown) {
            // Any throwable, checked ones included, leaves this method as is instead of being
            // wrapped.
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions such as UnknownHostException pass through unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Holds process-wide lazy values: the shared OkHttp client (NetworkFactory kind 0) and the
 * Cloudflare and Google DNS-over-HTTPS resolvers (kinds 1 and 2). Kotlin's default synchronized
 * lazy builds each value once, on the first getValue().
 */
package app.player;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class Providers {

    public static final HashMap cache;
    public static final Lazy clientProvider;
    public static final Providers INSTANCE = new Providers();
    public static final Lazy cloudflareDns;
    public static final Lazy googleDns;

    static {
        NetworkFactory clientFactory = new NetworkFactory(0);
        clientProvider = LazyKt.lazy(clientFactory);
        NetworkFactory cloudflareFactory = new NetworkFactory(1);
        cloudflareDns = LazyKt.lazy(cloudflareFactory);
        NetworkFactory googleFactory = new NetworkFactory(2);
        googleDns = LazyKt.lazy(googleFactory);
        cache = new HashMap();
    }

}

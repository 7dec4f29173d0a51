package app.player;

import java.util.HashMap;

public final class Providers {

    public static final HashMap cache;
    public static final o1.e_2 clientProvider;
    public static final Providers INSTANCE = new Providers();
    public static final o1.e_2 cloudflareDns;
    public static final o1.e_2 googleDns;

    static {
        // Each provider wraps one NetworkFactory kind; both DNS factories read clientProvider when
        // they run.
        NetworkFactory clientFactory = new NetworkFactory(0);
        clientProvider = new o1.e_2(clientFactory);
        NetworkFactory cloudflareFactory = new NetworkFactory(1);
        cloudflareDns = new o1.e_2(cloudflareFactory);
        NetworkFactory googleFactory = new NetworkFactory(2);
        googleDns = new o1.e_2(googleFactory);
        cache = new HashMap();
    }

}

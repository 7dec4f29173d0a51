/*
 * Resolves a hostname by asking each resolver of a list in order and returning the first non-empty
 * address list.
 */
package app.player;

import okhttp3.Dns;

import java.net.UnknownHostException;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ChainedDns implements Dns {
    public final List resolvers;

    public ChainedDns(List resolvers) {
        this.resolvers = resolvers;
    }

    @Override
    public final List lookup(String hostname) throws UnknownHostException {
        UnknownHostException e = null;
        Exception failure = null;
        Intrinsics.checkNotNullParameter(hostname, "hostname");

        for (Dns resolver : (List<Dns>) this.resolvers) {
            try {
                List addresses = resolver.lookup(hostname);
                if (!addresses.isEmpty()) return addresses;
            } catch (Exception exception) {
                failure = exception;
            }
        }
        // Only the latest exception is kept: an UnknownHostException is rethrown as is, while any
        // other exception produces a new UnknownHostException naming the host. A new one is also
        // thrown when no resolver threw, either because every resolver returned an empty list or
        // because the list itself is empty.
        if (failure instanceof UnknownHostException) {
            e = (UnknownHostException) failure;
        }
        if (e == null) {
            e = new UnknownHostException(hostname);
        }
        throw e;
    }
}

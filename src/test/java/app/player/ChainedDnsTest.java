/*
 * Pins ChainedDns's lookup rules with lambda resolvers. Resolvers are asked in list order, an
 * exception or an empty answer moves on to the next one, and the first non-empty answer ends the
 * search.
 */
package app.player;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

import org.junit.Test;

public class ChainedDnsTest {
    private static final InetAddress A = InetAddress.getLoopbackAddress();

    @Test
    public void theFirstNonEmptyAnswerWinsAndLaterResolversAreNotAsked() throws Exception {
        ChainedDns dns = new ChainedDns(List.<Dns>of(h -> { throw new UnknownHostException(h); }, h -> List.of(),
                h -> List.of(A), h -> { throw new AssertionError("asked after an answer"); }));
        assertEquals(List.of(A), dns.lookup("media.test"));
    }

    @Test
    public void theLastFailureIsRethrownWhenItIsAnUnknownHostException() {
        UnknownHostException last = new UnknownHostException("last");
        // The empty answer after last does not replace it: the rethrown exception is the last one
        // thrown, and the earlier IllegalStateException is dropped.
        ChainedDns dns = new ChainedDns(List.<Dns>of(h -> { throw new IllegalStateException(); },
                h -> { throw last; }, h -> List.of()));
        assertSame(last, assertThrows(UnknownHostException.class, () -> dns.lookup("media.test")));
    }

    @Test
    public void otherwiseANewUnknownHostExceptionNamesTheHost() {
        // Three chains whose last failure is not an UnknownHostException: no resolvers, a single
        // empty answer, and an UnknownHostException followed by another exception. Each yields a
        // new exception whose message is only the host.
        Dns[][] chains = {{}, {h -> List.of()},
                {h -> { throw new UnknownHostException("first"); }, h -> { throw new IllegalStateException(); }}};
        for (Dns[] chain : chains) {
            assertEquals("media.test", assertThrows(UnknownHostException.class,
                    () -> new ChainedDns(List.of(chain)).lookup("media.test")).getMessage());
        }
    }
}

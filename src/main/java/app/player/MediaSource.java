/*
 * Immutable description of what to play and how to fetch it, compared by value. equals checks all
 * eight fields, with Intrinsics.areEqual treating two nulls as equal, and hashCode mixes the same
 * fields so that equal sources hash alike. Only url is checked for null on construction.
 */
package app.player;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class MediaSource {

    public final String url;
    public final boolean isLive;
    public final String userAgent;
    public final String referrer;
    public final Map headers;
    public final long startPositionMs;
    public final boolean autoPlay;
    public final String dns;

    public MediaSource(
            String url,
            boolean isLive,
            String userAgent,
            String referrer,
            Map headers,
            long startPositionMs,
            boolean autoPlay,
            String dns
    ) {
        Intrinsics.checkNotNullParameter(url, "url");
        this.url = url;
        this.isLive = isLive;
        this.userAgent = userAgent;
        this.referrer = referrer;
        this.headers = headers;
        this.startPositionMs = startPositionMs;
        this.autoPlay = autoPlay;
        this.dns = dns;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MediaSource)) {
            return false;
        }
        MediaSource that = (MediaSource) other;
        if (!Intrinsics.areEqual(this.url, that.url) || this.isLive != that.isLive
            || !Intrinsics.areEqual(this.userAgent, that.userAgent) || !Intrinsics.areEqual(this.referrer, that.referrer)
            || !Intrinsics.areEqual(this.headers, that.headers)
            || this.startPositionMs != that.startPositionMs
            || this.autoPlay != that.autoPlay
            || !Intrinsics.areEqual(this.dns, that.dns)
        ) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash; booleans add 1231 for true
        // and 1237 for false, and a null userAgent or referrer adds 0.
        int result = ((this.url.hashCode() * 31) + (this.isLive ? 1231 : 1237)) * 31;
        String agent = this.userAgent;
        int result2 = result + (agent == null ? 0 : agent.hashCode());
        String referrerValue = this.referrer;
        if (referrerValue != null) {
            result = referrerValue.hashCode();
        } else {
            result = 0;
        }
        int result3 = (result2 * 31) + result;
        // headers and dns are dereferenced without a null test, so hashing expects both to be set;
        // the open handler in VideoPlayerPlugin always supplies both.
        int result4 = (result3 * 31) + this.headers.hashCode();
        long position = this.startPositionMs;
        // The position folds its high and low 32 bits together by XOR, as Long.hashCode does; 5000
        // has no high bits and contributes 5000. dns is added last, without a multiplier.
        return this.dns.hashCode()
                + (((((result4 * 31) + ((int) (position ^ (position >>> 32)))) * 31) + (this.autoPlay ? 1231 : 1237)) * 31);
    }

    @Override
    public final String toString() {
        // Labels the fields under the prefix Source.
        return "Source(url=" + this.url
                + ", isLive=" + this.isLive
                + ", userAgent=" + this.userAgent
                + ", referrer=" + this.referrer
                + ", headers=" + this.headers
                + ", startPositionMs=" + this.startPositionMs
                + ", autoPlay=" + this.autoPlay
                + ", dns=" + this.dns
                + ")";
    }
}

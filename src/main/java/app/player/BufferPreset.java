/*
 * An immutable holder of four buffer durations; nothing here checks how the minimum, the maximum
 * and the two start thresholds relate to one another.
 */
package app.player;

/**
 * A buffer preset in milliseconds: the minimum buffer, the maximum, the buffer needed to start
 * playback and the buffer needed to resume after a rebuffer.
 */
public final class BufferPreset {
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;

    /**
     * The arguments come in field order, and all four are ints, so swapping two of them still
     * compiles.
     */
    public BufferPreset(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
    }
}

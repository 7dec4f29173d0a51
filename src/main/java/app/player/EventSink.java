package app.player;

import kotlin.collections.ArrayDeque;

public final class EventSink {

    public i1.j_2 listener;
    /**
     * Holds events sent before a listener is attached; EventForwarder caps it at 32.
     */
    public final ArrayDeque pendingEvents = new ArrayDeque();
}

package app.player;

import io.flutter.plugin.common.EventChannel;

import kotlin.collections.ArrayDeque;

/**
 * The event channel's StreamHandler: keeps the Dart listener's sink while it listens and hands it
 * the events that waited.
 */
public final class EventSink implements EventChannel.StreamHandler {

    public EventChannel.EventSink listener;
    /**
     * Holds events sent before a listener is attached; EventForwarder caps it at 32.
     */
    public final ArrayDeque pendingEvents = new ArrayDeque();

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        listener = events;
        // The waiting events go first, oldest first.
        while (!pendingEvents.isEmpty()) {
            events.success(pendingEvents.removeFirst());
        }
    }

    @Override
    public void onCancel(Object arguments) {
        listener = null;
    }
}

/*
 * Bridges player events to Dart: invoked with an event map, it sends the map to the receiving
 * EventSink's listener when one is attached, and otherwise queues it in the sink's pendingEvents,
 * which onListen later drains.
 */
package app.player;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;

public final class EventForwarder extends FunctionReference implements Function1 {
    public EventForwarder(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override // kotlin.jvm.functions.Function1
    @SuppressWarnings("unchecked")
    public final Object invoke(Object argument) {
        Map<String, Object> event = (Map<String, Object>) argument;
        Intrinsics.checkNotNullParameter(event, "p0");
        EventSink eventSink = (EventSink) this.receiver;
        EventChannel.EventSink eventChannelSink = eventSink.listener;
        if (eventChannelSink != null) {
            eventChannelSink.success(event);
        } else {
            // Buffer at most 32 events until a listener is attached
            ArrayDeque eventQueue = eventSink.pendingEvents;
            // With 32 already queued, the oldest is dropped first, so the queue stays at 32 and
            // keeps the newest events.
            if (eventQueue.size() >= 32) {
                eventQueue.removeFirst();
            }
            eventQueue.addLast((Object) event);
        }
        // Function1 must return a value, and Unit.INSTANCE stands for none.
        return Unit.INSTANCE;
    }
}

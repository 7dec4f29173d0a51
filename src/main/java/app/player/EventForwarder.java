package app.player;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;

public final class EventForwarder extends FunctionReference implements Function1 {
    public EventForwarder(int i, Object obj, Class cls, String str, String str2, int i2) {
        super(i, obj, cls, str, str2, i2);
    }

    @Override // kotlin.jvm.functions.Function1
    @SuppressWarnings("unchecked")
    public final Object invoke(Object map) {
        Map<String, Object> map2 = (Map<String, Object>) map;
        Intrinsics.checkNotNullParameter(map2, "p0");
        EventSink eventSink = (EventSink) this.receiver;
        EventChannel.EventSink eventChannelSink = eventSink.listener;
        if (eventChannelSink != null) {
            eventChannelSink.success(map2);
        } else {
            // Buffer at most 32 events until a listener is attached
            ArrayDeque eventQueue = eventSink.pendingEvents;
            // When the queue is full the oldest event is dropped, so the newest 32 are kept; the
            // 33rd event evicts the first.
            if (eventQueue.size() >= 32) {
                eventQueue.removeFirst();
            }
            eventQueue.addLast((Object) map2);
        }
        return Unit.INSTANCE;
    }
}

package events;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;

/**
 * The stream handler of one event channel: events wait in pending while no listener is attached
 * and are flushed, in order, to the sink of the next listener.
 */
public final class EventQueue implements EventChannel.StreamHandler {
  public EventChannel.EventSink sink;
  public final ArrayList<Object> pending = new ArrayList<>();

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    sink = events;
    for (Object event : pending) {
      events.success(event);
    }
    pending.clear();
  }

  @Override
  public void onCancel(Object arguments) {
    sink = null;
  }
}

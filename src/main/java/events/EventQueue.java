package events;

import java.util.ArrayList;

import t1.g_2;
import t1.h_2;

/**
 * The stream handler of one event channel: events wait in pending while no listener is attached
 * and are flushed, in order, to the sink of the next listener.
 */
public final class EventQueue implements h_2 {
  public g_2 sink;
  public final ArrayList<Object> pending = new ArrayList<>();

  @Override
  public void e(g_2 events) {
    sink = events;
    for (Object event : pending) {
      events.a(event);
    }
    pending.clear();
  }

  @Override
  public void m() {
    sink = null;
  }
}

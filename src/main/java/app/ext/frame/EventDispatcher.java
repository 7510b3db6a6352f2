/*
 * Keeps, for each event name, a list of java.util.Observer objects without duplicates, and calls
 * each one's update with a null Observable and the event data.
 */
package app.ext.frame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

/**
 * Named process-wide events ("network_changed"): dispatch hands the data to each observer of the
 * event on the caller's thread.
 */
public class EventDispatcher {
	private static final HashMap<String, ArrayList<Observer>> observers = new HashMap<>();

	public static synchronized void register(String event, Observer observer) {
		ArrayList<Observer> list = observers.get(event);
		if (list == null) {
			list = new ArrayList<>();
			observers.put(event, list);
		}
		if (!list.contains(observer)) {
			list.add(observer);
		}
	}

	public static synchronized void unregister(String event, Observer observer) {
		ArrayList<Observer> list = observers.get(event);
		if (list != null) {
			list.remove(observer);
		}
	}

	public static void dispatch(String event, Object data) {
		ArrayList<Observer> list;
		synchronized (EventDispatcher.class) {
			list = observers.get(event);
			if (list == null) {
				return;
			}
			// The list is copied under the lock, so an observer can register or unregister during
			// dispatch without disturbing the loop.
			list = new ArrayList<>(list);
		}
		for (Observer observer : list) {
			observer.update(null, data);
		}
	}
}

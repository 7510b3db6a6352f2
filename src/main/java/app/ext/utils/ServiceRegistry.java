package app.ext.utils;

import java.util.HashMap;

/**
 * Process-wide services by name ("app" is the application Context, "HttpCenter", "ListenMgr").
 */
public class ServiceRegistry {
	private static final HashMap<String, Object> services = new HashMap<>();

	public static synchronized Object get(String name) {
		return services.get(name);
	}

	public static synchronized void register(String name, Object service) {
		services.put(name, service);
	}

	public static synchronized void unregister(String name) {
		services.remove(name);
	}
}

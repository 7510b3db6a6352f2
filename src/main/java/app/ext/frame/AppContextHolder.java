package app.ext.frame;

import android.content.Context;

import app.ext.utils.ServiceRegistry;

/**
 * The application Context, as registered under "app" in ServiceRegistry.
 */
public class AppContextHolder {
	public static Context get() {
		return (Context) ServiceRegistry.get("app");
	}
}

package app.frame;

/**
 * Receives a message: its id, an int argument and an object.
 */
public interface HandlerCallback {
	void onEvent(int what, int arg, Object obj);
}

package app.frame;

/**
 * Marks a page that pages through its own views.
 */
public interface PageCallback {
}

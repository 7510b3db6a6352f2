package app.frame;

/**
 * Marks an activity that reads the frame's intent keys ("kFID": the page to show).
 */
public interface FrameKeys {
}

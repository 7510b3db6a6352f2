package app.frame;

import android.view.View;

/**
 * Marks a page base class that handles its own clicks.
 */
public interface LifecycleCallbacks extends View.OnClickListener {
}

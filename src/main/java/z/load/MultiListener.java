/*
 * Fans Listener callbacks out to every registered listener in the map, but only when its own
 * RequestState reports a change, so repeated identical progress reports are dropped.
 */
package z.load;

import java.util.HashMap;

public class MultiListener extends HashMap<Object, LoadConstants.Listener> implements LoadConstants.Listener {
    public RequestState state = new RequestState();

    public MultiListener() {
    }

    @Override
    public boolean onStatus(String url, int status) {
        // With the RequestState created here onStatus returns true, so every status is forwarded.
        if (state.onStatus(url, status)) {
            dispatchStatus(url, status);
        }
        return true;
    }

    public void dispatchStatus(String url, int status) {
        // Entries with a null listener are skipped.
        for (Entry<Object, LoadConstants.Listener> entry : super.entrySet()) {
            LoadConstants.Listener listener = entry.getValue();
            if (listener != null)
                listener.onStatus(url, status);
        }
    }

    @Override
    public boolean onProgress(String url, int progress, int secondary, int max) {
        if (state.onProgress(url, progress, secondary, max)) {
            dispatchProgress(url, progress, secondary, max);
        }
        return true;
    }

    public void dispatchProgress(String url, int progress, int secondary, int max) {
        for (Entry<Object, LoadConstants.Listener> entry : super.entrySet()) {
            LoadConstants.Listener listener = entry.getValue();
            if (listener != null)
                listener.onProgress(url, progress, secondary, max);
        }
    }

    /**
     * Identity equality replaces HashMap's entry comparison, so two instances holding the same
     * entries stay unequal.
     */
    @Override
    public boolean equals(Object object) {
        return object == this;
    }
}

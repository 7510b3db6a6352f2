/*
 * Remembers the last url, status and progress values reported to it, and tells callers whether a
 * progress report changed anything.
 */
package z.load;

public class RequestState implements LoadConstants.Listener {
    public String url;
    public int status = 0;
    public int max = -1;
    public int progress = -1;
    public int secondary = -1;

    public RequestState() {
    }

    @Override
    public boolean onStatus(String url, int status) {
        // Progress values reset to -1 on a new or null url and on each load or cancel status, so
        // the next report counts as a change unless all three are -1.
        if (this.url == null || url == null || !url.equals(this.url) || status == LoadConstants.MODE_LOAD || status == LoadConstants.MODE_CANCEL) {
            max = -1;
            progress = -1;
            secondary = -1;
        }
        this.url = url;
        // Codes of 1000 and above update url but not status.
        if (status < LoadConstants.THOUSAND) this.status = status;
        return true;
    }

    @Override
    public boolean onProgress(String url, int progress, int secondary, int max) {
        boolean result = true;
        boolean change = false;
        if (this.max != max) {
            this.max = max;
            change = true;
        }
        if (this.secondary != secondary) {
            this.secondary = secondary;
            change = true;
        }
        if (this.progress != progress) {
            this.progress = progress;
            change = true;
        }
        // False only when max, secondary and progress all equal the stored values.
        if (!change) result = false;
        return result;
    }

}

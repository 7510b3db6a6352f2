/*
 * Binds one image load to a set of views and a shared registry. loadAs copies view and resource
 * settings from Options, records the request id and URL in url2, then starts a new load or acts on
 * the last status. Status and progress callbacks then update the views. RequestState holds the
 * last reported url, status, max and progress, and isCurrent compares that url with url2, so
 * callbacks for another url only reset this request on an error. A registry must be attached
 * before startLoad, since it is called without a null check.
 */
package z.load;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import app.frame.Closeables;

public class ImageRequest extends RequestState implements Closeables {

    /**
     * Views and resources are replaced from Options on each new or restarted load; progressBar and
     * progressView may be null and are checked before use.
     */
    protected ImageView imageView = null;
    protected ImageView placeholderView = null;
    protected View progressView = null;
    protected ProgressBar progressBar;
    /**
     * Holds this request with itself as both key and value; start, stop, pause, resume and seekTo
     * all go through it.
     */
    protected ShareManager registry;

    /**
     * -1 means no resource and is passed as is to ViewHelper.setImageResource.
     */
    protected int errorResId = -1;

    protected int loadingResId = -1;
    /**
     * Option bits copied from Options.flags; FLAG_DEFAULT changes how an abort resets the progress
     * bar.
     */
    protected int flags;

    /**
     * Caller-chosen id of the active request; NO_ID (-1) after a cancel, abort or error makes
     * isCurrent false.
     */
    public int requestId = -1;
    /**
     * URL this request asked for, compared with the url last reported through onStatus.
     */
    protected String url2 = null;

    public ImageRequest() {

    }

    /**
     * Removes the request from the old registry first so it is never held by two, then stores it
     * under itself; passing null detaches without cancelling.
     */
    public ImageRequest attach(ShareManager registry) {
        if (this.registry != null) this.registry.remove(this);
        this.registry = registry;
        if (this.registry != null) this.registry.put(this, this);
        return this;
    }

    /**
     * cancel runs after removal but while registry is still set, because cancel may call
     * registry.stop.
     */
    public void detach() {
        if (registry != null) {
            registry.remove(this);
            cancel();
            registry = null;
        }
    }

    /**
     * Loading views are hidden, with the bar reset to 0, whenever a URL was requested. The request
     * is cleared and the registry stopped only when the reported url still matches.
     */
    public void cancel() {
        if (url2 != null) {
            hideLoading(LoadConstants.VALUE_ZERO);
            if (isCurrent()) {
                url2 = null;
                requestId = LoadConstants.NO_ID;
                registry.stop(true);
            }
        }
    }

    /**
     * The reference check covers both being the same or null-free identical instance. Example:
     * requestId 5, url2 "a", url "a" gives true; once requestId becomes NO_ID it is false.
     */
    private boolean isCurrent() {
        return requestId != LoadConstants.NO_ID && url2 != null && (url2 == url || (url != null && url2.equals(url)));
    }

    /**
     * Forwarded only for the current request, so calls after the url changed or the id was cleared
     * do nothing.
     */
    public void pause() {
        if (isCurrent()) registry.pause();
    }

    public void resume() {
        if (isCurrent()) registry.resume();
    }

    /**
     * url2 is set before start so any callback fired during start already sees it as the requested
     * url.
     */
    public void startLoad(String url, int mode) {
        url2 = url;
        registry.start(url, mode);
    }

    /**
     * Unlike startLoad this never starts a load; it seeks to mode only when the new url matches
     * the reported one.
     */
    public void updateStatus(String url, int mode) {
        url2 = url;
        if (isCurrent()) registry.seekTo(mode);
    }

    public ImageRequest setImageView(ImageView imageView) {
        this.imageView = imageView;
        return this;
    }

    public ImageRequest setPlaceholderView(ImageView placeholderView) {
        this.placeholderView = placeholderView;
        return this;
    }

    public ImageRequest setProgressView(View progressView) {
        this.progressView = progressView;
        return this;
    }

    public ImageRequest setErrorRes(int errorResId) {
        this.errorResId = errorResId;
        return this;
    }

    public ImageRequest setLoadingRes(int loadingResId) {
        this.loadingResId = loadingResId;
        return this;
    }

    public ImageRequest setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
        return this;
    }

    /**
     * value is written to the bar only when not negative, so -1 keeps its last progress. A SeekBar
     * stays visible; other bars are made invisible.
     */
    public void hideLoading(int value) {
        ViewHelper.hideView(imageView, placeholderView);
        ViewHelper.setImageResource(placeholderView, loadingResId);
        if (progressBar != null) {
            if (value > -1)
                progressBar.setProgress(value);
            if (!(progressBar instanceof SeekBar))
                progressBar.setVisibility(View.INVISIBLE);
        }
        if (progressView != null)
            progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns 3 when a new load was started because the id differs or both URLs are set and
     * differ. Otherwise the last status decides: load, reuse, cancel and abort restart with fresh
     * options (0), show-error pauses (1), hide or paused resumes (2), and other statuses return 0.
     * Example: requestId 7, url2 "a", code 7 and url "b" starts a new load and returns 3.
     */
    public int loadAs(String url, int code, Options options, int mode) {
        int result = 0;
        if (this.requestId != code || (url2 != null && url != null && !url2.equals(url))) {
            // Resets the previous request's views before they are replaced.
            if (url2 != null) hideLoading(0);
            setImageView(options.imageView)
                    .setPlaceholderView(options.placeholderView)
                    .setErrorRes(options.errorResId)
                    .setLoadingRes(options.loadingResId)
                    .setProgressBar(options.progressBar)
                    .setProgressView(options.progressView);
            // Set before startLoad so isCurrent can hold once the url is reported.
            this.requestId = code;
            this.flags = options.flags;
            startLoad(url, mode);
            result = 3;
        } else {
            // status is the value last recorded by RequestState.onStatus.
            switch (status) {
                case LoadConstants.MODE_LOAD:
                case LoadConstants.MODE_REUSE:
                case LoadConstants.MODE_CANCEL:
                case LoadConstants.MODE_ABORT:
                    setImageView(options.imageView)
                            .setPlaceholderView(options.placeholderView)
                            .setErrorRes(options.errorResId)
                            .setLoadingRes(options.loadingResId)
                            .setProgressBar(options.progressBar)
                            .setProgressView(options.progressView);
                    this.flags = options.flags;
                    startLoad(url, mode);
                    break;
                case LoadConstants.MODE_SHOW_ERROR:
                    pause();
                    result = 1;
                    break;
                case LoadConstants.MODE_HIDE:
                case LoadConstants.MODE_PAUSED:
                    resume();
                    result = 2;
                    break;
            }
        }
        return result;
    }

    public int load(String url, int code, Options options) {
        return loadAs(url, code, options, LoadConstants.MODE_LOAD);
    }

    /**
     * Acts only for the current request with a positive max; otherwise returns true and records
     * nothing. A new max first resets the bar to 0 and resizes it, e.g. max 100 after 50. The
     * return is RequestState's, false when nothing changed.
     */
    @Override
    public boolean onProgress(String url, int progress, int secondary, int max) {
        boolean change = true;
        if (progressBar != null && isCurrent() && max > 0) {
            if (max != this.max) {
                progressBar.setProgress(0);
                this.progress = 0;
                progressBar.setMax(max);
            }
            if (progress != this.progress)
                progressBar.setProgress(progress);
            change = super.onProgress(url, progress, secondary, max);
        }
        return change;
    }

    @Override
    public boolean onStatus(String url, int status) {
        // super runs first so status and url are updated before isCurrent is checked.
        boolean change = super.onStatus(url, status);
        if (!isCurrent()) {
            // For another url only an error matters; it clears this request and resets its views.
            if (status == LoadConstants.MODE_SHOW_ERROR && url2 != null) {
                hideLoading(0);
                url2 = null;
                requestId = LoadConstants.NO_ID;
            }
        } else {
            switch (this.status) {
                case LoadConstants.MODE_CANCEL:
                case LoadConstants.MODE_ABORT:
                    url2 = null;
                    requestId = LoadConstants.NO_ID;
                    // falls through to hide the loading views
                case LoadConstants.MODE_LOAD:
                case LoadConstants.MODE_REUSE:
                    // An abort with FLAG_DEFAULT passes -1 so the bar keeps its progress; every
                    // other case resets it to 0.
                    hideLoading(this.status == LoadConstants.MODE_ABORT && hasFlag(flags, Options.FLAG_DEFAULT) ? -1 : 0);
                    break;
                case LoadConstants.MODE_RESUME:
                case LoadConstants.MODE_PAUSED:
                    ViewHelper.showView(imageView, placeholderView);
                    break;
                case LoadConstants.MODE_SHOW_ERROR:
                    ViewHelper.hideView(imageView, placeholderView);
                    ViewHelper.setImageResource(placeholderView, errorResId);
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                    if (progressView != null)
                        progressView.setVisibility(View.VISIBLE);
                    break;
                case LoadConstants.MODE_HIDE:
                    ViewHelper.setImageResource(placeholderView, loadingResId);
                    break;
            }
        }
        return change;
    }

    /**
     * loadAs copies these fields into the request, so later changes to an Options object take
     * effect only on the next loadAs.
     */
    public static class Options {
        public static final int FLAG_DEFAULT = 1;
        public ImageView imageView = null;
        public ImageView placeholderView = null;
        public View progressView = null;
        public int errorResId = -1, loadingResId = -1;
        public ProgressBar progressBar;
        public int flags = 0;

        public Options setViews(ImageView imageView, ImageView placeholderView) {
            return setViews(imageView, placeholderView, null, null);
        }

        public Options setViews(ImageView imageView, ImageView placeholderView, ProgressBar progressBar) {
            return setViews(imageView, placeholderView, progressBar, null);
        }

        public Options setViews(ImageView imageView, ImageView placeholderView, ProgressBar progressBar, View progressView) {
            this.progressBar = progressBar;
            this.imageView = imageView;
            this.placeholderView = placeholderView;
            this.progressView = progressView;
            return this;
        }

        public Options setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public Options setResIds(int errorResId, int loadingResId) {
            this.loadingResId = loadingResId;
            this.errorResId = errorResId;
            return this;
        }

    }

    /**
     * True if any bit of flag is set: flags 3 with flag 1 gives true, flags 2 gives false.
     */
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }
}

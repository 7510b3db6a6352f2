/*
 * Shared integer codes for ids, statuses and modes, helpers that scale progress to fixed-point
 * fractions where FRACTION_ONE (1000000) means complete, and the Listener callback pair.
 */
package z.load;

public interface LoadConstants {
    int ID_INVALID = -2;

    int NO_ID = -1;
    int STATUS_INVALID = -3;
    int STATUS_START = 100;
    int STATUS_LOADING = 101;
    int STATUS_PROGRESS = 102;
    int STATUS_DONE = 103;
    int STATUS_CACHED = 104;
    int STATUS_FAILED = 105;
    int EVENT_PROGRESS = 1001;
    int EVENT_COMPLETE = 1002;
    int FRACTION_ONE = 1000000;
    int MODE_NONE = 0;
    int MODE_LOAD = 1;
    int MODE_REUSE = 2;
    /**
     * MODE_RELOAD equals MODE_REUSE and MODE_SHOW_ERROR equals MODE_SHOW_LOADING, so a switch
     * cannot list both names.
     */
    int MODE_RELOAD = MODE_REUSE;
    int MODE_RESUME = 3;
    int MODE_CANCEL = 4;
    int MODE_PAUSE = 5;
    int MODE_SHOW_LOADING = 6;
    int MODE_HIDE = 7;
    int MODE_ABORT = 8;
    int MODE_PAUSED = 9;
    int MODE_SHOW_ERROR = MODE_SHOW_LOADING;
    int THOUSAND = 1000;
    int VALUE_ONE = 1;
    int VALUE_ZERO = 0;

    class Fractions {
        public static int toFraction(float progress) {
            return progress >= 1f ? FRACTION_ONE : (int) (FRACTION_ONE * progress);
        }

        /**
         * The long multiply avoids int overflow. Example: 250 of 1000 gives 250000. loaded 0 with
         * max 0 returns FRACTION_ONE without dividing.
         */
        public static int ratioToFraction(long loaded, long max) {
            return loaded < max ? (int) (((long) FRACTION_ONE) * loaded / max) : FRACTION_ONE;
        }

        /**
         * Maps a fraction back to 0..scale, e.g. 500000 with scale 100 gives 50.
         */
        public static int scaleToFraction(long secondary, int scale) {
            return secondary < FRACTION_ONE ? (int) (((long) scale) * secondary / FRACTION_ONE) : scale;
        }
    }

    interface Listener {
        boolean onStatus(String url, int status);

        boolean onProgress(String url, int progress, int secondary, int max);
    }
}

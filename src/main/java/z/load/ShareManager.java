package z.load;

/**
 * The app's one voice-clip player. Every listener put in it (ImageRequests, keyed by themselves)
 * gets each clip's status and progress, keyed by the clip's url.
 */
public class ShareManager extends MultiListener {
    private static ShareManager instance;
    private final PlayerController player = new PlayerController();

    public static synchronized ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
            instance.player.setListener(instance);
        }
        return instance;
    }

    /**
     * Reports mode for the url, then plays it.
     */
    public void start(String url, int mode) {
        onStatus(url, mode);
        player.play(url, url, LoadConstants.FRACTION_ONE);
    }

    public void stop(boolean notify) {
        player.stop(notify);
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        player.resume();
    }

    public void seekTo(int position) {
        player.seekTo(position);
    }
}

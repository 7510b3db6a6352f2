package com.telnevia.talk.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ext.utils.ServiceRegistry;
import app.http.HttpCenter;
import backend.BackendServer;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.core.ErrorCodes;

/**
 * Drives the app as a user does, under Robolectric: starts the manifest's launcher activity,
 * taps and types by view id name, runs the main looper (its clock and, while the backend
 * answers, real time), follows the activities the app starts and finishes, and tells what the
 * screen shows.
 */
public class AppDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final BackendServer backend;
    private int toasts;
    private Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    /** The last intent to an outside app (camera, crop). */
    private Intent outside;
    /** The phone's contacts, each a name and a number (null until one is added). */
    private List<String[]> contacts;

    public AppDriver(BackendServer backend) {
        this.backend = backend;
        // the listening manager of an earlier test's application goes with it
        Object listen = ServiceRegistry.get("ListenMgr");
        ServiceRegistry.unregister("ListenMgr");
        if (listen instanceof java.io.Closeable)
            try {
                ((java.io.Closeable) listen).close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
    }

    private static FileLock portLock;

    /**
     * Starts the backend stand-in on the port of the app's settings, with its state in dataDir.
     * Test runs of other checkouts on this machine use the same port: they wait for one another.
     */
    public static BackendServer startBackend(File dataDir) throws IOException {
        // Hosts other than this machine's go to a closed local port: no test reaches outside.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        System.setProperty("http.nonProxyHosts", "127.0.0.1|localhost");
        if (portLock == null) {
            File lock = new File(System.getProperty("java.io.tmpdir"), "tallkk-backend.lock");
            portLock = FileChannel.open(lock.toPath(), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE).lock();
        }
        return new BackendServer(URI.create(ApiUrls.baseUrl).getPort(), dataDir,
                new File("stubs/backend/seed.json")).start();
    }

    /** Signs in by phone as the login page does, before the app starts. */
    public void signIn(String phone, String password) throws InterruptedException {
        new ErrorCodes(true).login(0, phone, password);
        if (!runUntil(ErrorCodes::isLogin, 10000))
            throw new IllegalStateException("not signed in");
    }

    /** Starts the app and waits for the home screen of a signed-in learner. */
    public void home() throws InterruptedException {
        launch();
        if (!runUntil(() -> find("mTvHome") != null, 5000))
            throw new IllegalStateException("no home screen");
    }

    /** Drops the session, the activities (their pages hear no later test's app-wide events) and the HTTP client that the test left. */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--)
            stack.get(i).destroy();
        ErrorCodes.reset();
        HttpCenter.getInstance().release();
        HttpCenter.destroyInstance();
    }

    /** The phone is on Wi-Fi. */
    public static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the activity of the manifest's launcher entry, as Android does. */
    public Activity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return top();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void start(Intent intent) {
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            // an alias of the manifest starts its target
            Class<? extends Activity> cls = Class.forName(info.targetActivity != null ? info.targetActivity : info.name).asSubclass(Activity.class);
            if (!stack.isEmpty())
                stack.get(stack.size() - 1).pause().stop();
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                // A running singleTask activity comes to the front with the new intent.
                if (c.get().getClass() == cls && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                    while (top() != c.get())
                        stack.remove(stack.size() - 1).destroy();
                    c.newIntent(intent).restart().resume();
                    return;
                }
            }
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts what the app asked to start and closes what finished. */
    private void follow() {
        // Robolectric gives the last started first: start them in the order the app did.
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            started.add(0, next);
        for (Intent next : started) {
            // an implicit intent that one of the app's activities takes (a rong:// link) starts it
            android.content.pm.ResolveInfo own = next.getComponent() == null ? app.getPackageManager().resolveActivity(next, 0) : null;
            if (own != null && own.activityInfo != null && app.getPackageName().equals(own.activityInfo.packageName))
                next.setClassName(app, own.activityInfo.name);
            if (next.getComponent() == null)
                outside = next;
            else
                start(next);
        }
        // the app's own services run their commands (the player notification's buttons, updates)
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName()))
                try {
                    Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Service.class), next)
                            .create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
        }
        while (stack.size() > 1 && top().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** Runs the main looper alone, 10 ms of its clock at a time, until the condition holds or maxMs of real time have passed; tells whether it holds. */
    public static boolean idleUntil(BooleanSupplier condition, long maxMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + maxMs; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return condition.getAsBoolean();
    }

    /** Runs the main looper for ms of its clock, with pauses that let the backend's answers come in. */
    public void run(long ms) throws InterruptedException {
        runUntil(() -> false, ms);
    }

    /** Runs the main looper until the condition holds (or maxMs have passed); tells whether it holds. */
    public boolean runUntil(BooleanSupplier condition, long maxMs) throws InterruptedException {
        for (long t = 0; t < maxMs; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            follow();
            // a frame: scrolls (a pager's page change) advance as the screen is drawn
            try {
                if (!stack.isEmpty()) {
                    // the whole window: a view out of the frame's clip would skip its scroll
                    View decor = top().getWindow().getDecorView();
                    if (frame.getWidth() < decor.getWidth() || frame.getHeight() < decor.getHeight())
                        frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
                    // as on a phone, a screen waiting for its layout (a list whose rows changed) is drawn after it
                    if (!decor.isLayoutRequested())
                        decor.draw(frame);
                }
            } catch (ClassCastException e) {
                // Robolectric's legacy canvas can't draw an RGB_565 bitmap (the image loader's); that frame stays unfinished
            }
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(2);
        }
        return condition.getAsBoolean();
    }

    /** The shown view (in a dialog, a pop-up or the top activity) with that id name, scrolled to as a user would, or null. */
    public View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        for (int scroll = 0; scroll < 2; scroll++)
            for (View root : roots()) {
                View v = find(root, id, scroll == 1);
                if (v != null)
                    return v;
            }
        return null;
    }

    private static View find(View v, int id, boolean scroll) {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v.getId() == id) {
            if (scroll)
                v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            if (v.getGlobalVisibleRect(new Rect()))
                return v;
        }
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) v).getChildAt(i), id, scroll);
                if (found != null)
                    return found;
            }
        return null;
    }

    private View need(String idName) {
        View v = find(idName);
        if (v == null)
            throw new IllegalStateException("no shown view " + idName);
        return v;
    }

    /** The windows of the top activity: the dialogs and pop-ups over it first, its own last. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            Context c = root.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper)
                c = ((ContextWrapper) c).getBaseContext();
            if (c == top() && root != top().getWindow().getDecorView() && root.isShown())
                roots.add(0, root);
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** The text of the TextView with that id. */
    public String text(String idName) {
        return ((TextView) find(idName)).getText().toString();
    }

    public void tap(String idName) throws InterruptedException {
        tap(need(idName));
    }

    /**
     * Taps the shown text as a user does: the nearest clickable view around it, or the list row
     * that holds it; the lists on the screen are scrolled down until it shows.
     */
    public void tapText(String text) throws InterruptedException {
        tap(needText(text));
    }

    /** The shown view with that text; the lists on the screen are scrolled down until it shows. */
    private View needText(String text) throws InterruptedException {
        View v = findText(text);
        for (int scroll = 0; v == null && scroll < 20; scroll++) {
            scrollLists(top().getWindow().getDecorView());
            run(50);
            v = findText(text);
        }
        if (v == null)
            throw new IllegalStateException("no shown text " + text);
        return v;
    }

    /** Long-presses the shown text as a user does: the nearest long-clickable view around it, or the list row that holds it. */
    public void longPress(String text) throws InterruptedException {
        View v = needText(text);
        while (!v.isLongClickable() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView))
            v = (View) v.getParent();
        v.performLongClick();
        run(600);
    }

    /** A tap on the view: its nearest clickable view takes it, or its row in a list. */
    public void tap(View v) throws InterruptedException {
        for (; !v.isClickable() && v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int at = list.getPositionForView(v);
                list.performItemClick(v, at, list.getItemIdAtPosition(at));
                run(600);
                return;
            }
        }
        v.performClick();
        run(600);
    }

    /** Brings the next rows of each shown list to its top. */
    private void scrollLists(View v) {
        if (v instanceof android.widget.AbsListView && v.isShown()) {
            android.widget.AbsListView list = (android.widget.AbsListView) v;
            list.setSelection(Math.max(list.getLastVisiblePosition(), list.getFirstVisiblePosition() + 1));
        } else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                scrollLists(((ViewGroup) v).getChildAt(i));
    }

    /** Taps the 更多 row that ends the list's section under that title (the topic tab's sections). */
    public void tapMore(String section) throws InterruptedException {
        View v = findText(section);
        while (!(v.getParent() instanceof android.widget.AdapterView))
            v = (View) v.getParent();
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
        int at = list.getPositionForView(v);
        while (list.getItemIdAtPosition(at) / 100 != 2)
            at++;
        list.performItemClick(null, at, list.getItemIdAtPosition(at));
        run(600);
    }

    /** The shown view with that text (the top-most), scrolled to in a list as a user would, or null. */
    public View findText(String text) {
        View v = null;
        try {
            for (int scroll = 0; v == null && scroll < 2; scroll++)
                for (View root : roots())
                    if (v == null)
                        v = findText(root, text, scroll == 1);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return v;
    }

    private View findText(View v, String text, boolean scroll) throws InterruptedException {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof android.widget.ListView && scroll)
            for (int i = 0; i < ((android.widget.ListView) v).getCount(); i += Math.max(1, ((ViewGroup) v).getChildCount() - 1)) {
                ((android.widget.ListView) v).setSelection(i);
                run(20);
                View found = findText(v, text, false);
                if (found != null)
                    return found;
            }
        if (!v.getGlobalVisibleRect(new Rect()))
            return null;
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text))
            return v;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = findText(((ViewGroup) v).getChildAt(i), text, scroll);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The WebView of the page on top (Robolectric's has no size), or null. */
    private android.webkit.WebView webView() {
        List<View> all = new ArrayList<>();
        all.add(top().getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v instanceof android.webkit.WebView && v.isShown())
                return (android.webkit.WebView) v;
            if (v instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++)
                    all.add(((ViewGroup) v).getChildAt(c));
        }
        return null;
    }

    /** The address the shown WebView loaded last, or null without one. */
    public String webPage() {
        android.webkit.WebView web = webView();
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Follows the link with that text in the page the shown WebView has loaded, as a tap on it
     * would; a button with that text (the first) posts the hidden fields of its form to the page.
     */
    public void tapLink(String text) throws Exception {
        android.webkit.WebView web = webView();
        String page = webPage();
        String html = new String(new java.net.URL(page).openStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<a href=\"([^\"]+)\">" + text + "</a>").matcher(html);
        java.util.regex.Matcher form = java.util.regex.Pattern.compile("<form method=\"post\">(.*?)<button>" + text + "</button>").matcher(html);
        if (m.find()) {
            String url = URI.create(page).resolve(m.group(1).replace("&amp;", "&")).toString();
            if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url))
                web.loadUrl(url);
        } else if (form.find()) {
            StringBuilder fields = new StringBuilder();
            java.util.regex.Matcher field = java.util.regex.Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(form.group(1));
            while (field.find())
                fields.append(fields.length() == 0 ? "" : "&").append(java.net.URLEncoder.encode(field.group(1), "UTF-8")).append('=')
                        .append(java.net.URLEncoder.encode(field.group(2).replace("&amp;", "&"), "UTF-8"));
            java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(page).openConnection();
            post.setDoOutput(true);
            post.getOutputStream().write(fields.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            post.getInputStream().readAllBytes();
        } else
            throw new IllegalStateException("no link " + text + " in " + page);
        run(600);
    }

    /** Replaces the box's text as the keyboard does, in the box's own editable text. */
    public void type(String idName, String text) throws InterruptedException {
        EditText box = (EditText) need(idName);
        box.getText().replace(0, box.length(), text);
        run(10);
    }

    /** Focuses the box, types the text and presses the keyboard's action key (search, done). */
    public void submit(String idName, String text) throws InterruptedException {
        EditText box = (EditText) need(idName);
        box.requestFocus();
        box.setText(text);
        box.onEditorAction(box.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
        run(600);
    }

    /** Drags the pull-to-refresh list down (to refresh) or up from its last row (for the next page). */
    public void pull(String idName, boolean down) throws InterruptedException {
        View v = need(idName);
        if (down) {
            drag(idName, v.getHeight());
            return;
        }
        android.widget.ListView list = (android.widget.ListView) ((com.talk51.afast.view.pulltorefresh.PullToRefreshBase<?>) v).getRefreshableView();
        list.setSelection(list.getCount() - 1);
        run(100);
        // the finger goes down on the last row that takes a touch: below the rows, or on the footer, the list doesn't scroll
        int last = list.getChildCount() - 1;
        while (last > 0 && !list.getAdapter().isEnabled(list.getFirstVisiblePosition() + last))
            last--;
        View row = list.getChildAt(last);
        drag(v, v.getWidth() / 2f, list.getTop() + (row.getTop() + row.getBottom()) / 2f, 0, -0.8f * v.getHeight());
    }

    /** Drags a finger dy pixels down (up when negative) across the middle of the view, slowly enough not to fling. */
    public void drag(String idName, float dy) throws InterruptedException {
        View v = need(idName);
        dy = Math.max(-0.8f * v.getHeight(), Math.min(0.8f * v.getHeight(), dy));
        drag(v, v.getWidth() / 2f, v.getHeight() / 2f - dy / 2, 0, dy);
    }

    /** Drags the shown view with the first text onto the one with the second, a finger across their window. */
    public void drop(String text, String onto) throws InterruptedException {
        View from = needText(text), to = needText(onto), root = from.getRootView();
        int[] a = new int[2], b = new int[2], r = new int[2];
        from.getLocationOnScreen(a);
        to.getLocationOnScreen(b);
        root.getLocationOnScreen(r);
        drag(root, a[0] - r[0] + from.getWidth() / 2f, a[1] - r[1] + from.getHeight() / 2f,
                b[0] - a[0] + (to.getWidth() - from.getWidth()) / 2f, b[1] - a[1] + (to.getHeight() - from.getHeight()) / 2f);
    }

    /** Keeps a finger on the middle of the view for ms of the clock, then lifts it. */
    public void hold(String idName, long ms) throws InterruptedException {
        View v = need(idName);
        drag(v, v.getWidth() / 2f, v.getHeight() / 2f, 0, 0, ms);
    }

    private void drag(View v, float x, float y, float dx, float dy) throws InterruptedException {
        drag(v, x, y, dx, dy, 500);
    }

    /** A finger put down on the view at x, y and moved by dx, dy over ms, slowly enough not to fling. */
    private void drag(View v, float x, float y, float dx, float dy, long ms) throws InterruptedException {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            run(ms / 10);
            long now = android.os.SystemClock.uptimeMillis();
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, now, android.view.MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        long now = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, now, android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        run(600);
    }

    public void back() throws InterruptedException {
        top().onBackPressed();
        run(100);
    }

    /** The code in the last SMS the backend sent. */
    public String lastSmsCode() {
        String code = null;
        for (java.util.Map<String, Object> sms : backend.store().table("outbox"))
            code = sms.get("text").toString().replaceAll("\\D*(\\d{6}).*", "$1");
        return code;
    }

    /** The texts of the toasts shown since the last call. */
    public List<String> newToasts() {
        List<String> texts = new ArrayList<>();
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            View v = shown.get(toasts).getView();
            if (v == null)
                texts.add(toasts == shown.size() - 1 ? ShadowToast.getTextOfLatestToast() : "?");
            else
                texts.add(textsOf(v, new StringBuilder()).toString().trim());
        }
        return texts;
    }

    /** The texts of a toast's own view, in order. */
    private static StringBuilder textsOf(View v, StringBuilder out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(' ').append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                textsOf(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** What the screen shows: each shown view with an id or a text, indented by depth, then new toasts. */
    public String screen() {
        StringBuilder out = new StringBuilder(top().getClass().getSimpleName()).append('\n');
        for (View root : roots())
            dump(root, 1, out);
        for (String t : newToasts())
            out.append("  toast \"").append(t).append("\"\n");
        return out.toString();
    }

    private StringBuilder dump(View v, int depth, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect()))
            return out;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        if (v instanceof EditText && text.isEmpty() && ((EditText) v).getHint() != null)
            text = "hint: " + ((EditText) v).getHint();
        if (v.getId() > 0 || !text.isEmpty()) {
            for (int i = 0; i < depth; i++)
                out.append("  ");
            // an id the code gives (the practice's coin: Integer.MAX_VALUE) names no resource
            out.append(v.getId() > 0x7f000000 && v.getId() != Integer.MAX_VALUE ? app.getResources().getResourceEntryName(v.getId()) : v.getId() > 0 ? "#" + v.getId() : "-")
                    .append(' ').append(v.getClass().getSimpleName());
            if (!text.isEmpty())
                out.append(" \"").append(text.replace('\n', ' ')).append('"');
            out.append('\n');
            depth++;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dump(((ViewGroup) v).getChildAt(i), depth, out);
        return out;
    }

    /** Draws the top activity's window, and the dialogs and pop-ups over it, into a PNG. */
    public void png(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View r = roots.get(i);
            canvas.save();
            canvas.translate((root.getWidth() - r.getWidth()) / 2f, (root.getHeight() - r.getHeight()) / 2f);
            r.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Taps the control with that id name in the app's latest notification that has one, or with
     * an empty name the latest notification itself.
     */
    public void notification(String idName) throws Exception {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<android.service.notification.StatusBarNotification> shown = new ArrayList<>(java.util.Arrays.asList(
                ((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()));
        shown.sort((a, b) -> Long.compare(b.getPostTime(), a.getPostTime()));
        for (android.service.notification.StatusBarNotification n : shown) {
            android.app.Notification note = n.getNotification();
            View control = idName.isEmpty() || note.contentView == null ? null : note.contentView.apply(top(), null).findViewById(id);
            if (idName.isEmpty() || control != null) {
                if (control == null)
                    note.contentIntent.send();
                else
                    control.performClick();
                run(600);
                return;
            }
        }
        throw new IllegalStateException("no notification " + idName);
    }

    /** Adds a person to the phone's contacts: the contacts provider gives her name and number to whoever asks for the phone numbers. */
    public void contact(String name, String phone) {
        if (contacts == null) {
            contacts = new ArrayList<>();
            org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.ContactsContract.AUTHORITY, new android.content.ContentProvider() {
                public boolean onCreate() { return true; }
                public android.database.Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                    android.database.MatrixCursor rows = new android.database.MatrixCursor(columns);
                    for (String[] person : contacts) {
                        Object[] row = new Object[columns.length];
                        for (int i = 0; i < columns.length; i++)
                            row[i] = columns[i].equals(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? person[0]
                                    : columns[i].equals(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER) ? person[1] : null;
                        rows.addRow(row);
                    }
                    return rows;
                }
                public String getType(Uri uri) { return null; }
                public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
                public int delete(Uri uri, String selection, String[] args) { return 0; }
                public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
            });
        }
        contacts.add(new String[] {name, phone});
    }

    /** The last intent the app sent to an outside app (camera, market, installer), or null. */
    public Intent outside() {
        return outside;
    }

    /**
     * Answers, as the outside app would, the last intent the app sent out: a picture in its output
     * (camera, crop), or a picture of the album (the picker, which names no output).
     */
    public void photo() throws IOException, InterruptedException {
        Uri output = outside.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Uri picked = output == null ? Uri.fromFile(new File(app.getCacheDir(), "album.jpg")) : null;
        Bitmap picture = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(79, 163, 224));
        try (FileOutputStream out = new FileOutputStream(output == null ? picked.getPath() : output.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(top()).receiveResult(outside, Activity.RESULT_OK, new Intent().setData(picked));
        run(100);
    }
}

package com.telnevia.talk.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.talk.core.AppCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

import backend.BackendServer;
import classroom.ClassroomServer;

/**
 * The app's start (README "Start"; not a test: `./start [steps]` runs it). Starts the backend and
 * classroom stand-ins where the app's settings point, launches the manifest's launcher activity,
 * and after the launch and each step prints what the screen shows and draws it to
 * target/start/screen-N.png. Steps: tap:ID, text:TEXT (taps the shown text), type:ID=TEXT (_ for a space), sms:ID (types the last
 * SMS code the backend sent), submit:ID=TEXT (types and presses the keyboard's action key),
 * pull:ID and pullup:ID (a list pulled down to refresh, or up from its last row for the next
 * page), drag:ID=DY (a finger DY pixels across the view), hold:ID=MS (a finger kept on the view
 * for MS ms), drop:TEXT=TEXT (the view showing the
 * first text dragged onto the one showing the second), longpress:TEXT, notify:ID (taps a control
 * of the app's notification; notify: the notification itself), contact:NAME=PHONE (adds a person
 * to the phone's contacts), link:TEXT (follows a link of the shown web page), photo (the outside
 * app the app called, camera, crop or album, answers with a picture), location:LAT,LNG (the
 * device's location from then on), mic:FILE (what the microphone hears from then on: the 16-bit
 * WAV FILE from each recording's start; mic: for silence), wait:MS, back. The device has WeChat
 * installed, its media player plays each source for its real length, and a shown SurfaceView gets
 * its surface. The screen's frames come with the clock, which moves only as the start runs the
 * looper (not by a frame or an animation).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File out = new File("target/start");
        File data = new File(out, "backend-data");
        new File(data, "state.json").delete();
        Properties config = AppCore.getConfig();
        BackendServer backend = AppDriver.startBackend(data);
        ClassroomServer classroom = new ClassroomServer(Integer.parseInt(config.getProperty("acport")), config.getProperty("ackey"));
        classroom.start();
        try {
            PackageInfo wechat = new PackageInfo();
            wechat.packageName = "com.tencent.mm";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
            media();
            // frames come as the clock passes them and draw the screen, as on a phone; otherwise each frame
            // asked for moves the clock on, and a view animation (the player's rings) by its whole length
            ShadowChoreographer.setPaused(true);
            ShadowView.setUseRealDrawTraversals(true);
            microphone(new short[0], 16000);
            AppDriver app = new AppDriver(backend);
            app.launch();
            surfaces(app);
            // the launch's print comes after the first frame has laid the screen out, as a phone shows it on opening
            app.runUntil(() -> !app.top().getWindow().getDecorView().isLayoutRequested(), 100);
            show(app, 0, "launch");
            int n = 1;
            String steps = System.getProperty("steps", "").trim();
            for (String step : (steps.isEmpty() ? "wait:1000" : steps).split("\\s+")) {
                if (step.isEmpty())
                    continue;
                String[] s = step.split(":", 2);
                String arg = s.length > 1 ? s[1] : "";
                switch (s[0]) {
                case "tap":
                    app.tap(arg);
                    break;
                case "text":
                    app.tapText(arg.replace('_', ' '));
                    break;
                case "type":
                    app.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1).replace('_', ' '));
                    break;
                case "sms":
                    app.type(arg, app.lastSmsCode());
                    break;
                case "submit":
                    app.submit(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1).replace('_', ' '));
                    break;
                case "pull":
                case "pullup":
                    app.pull(arg, s[0].equals("pull"));
                    break;
                case "drag":
                    app.drag(arg.substring(0, arg.indexOf('=')), Float.parseFloat(arg.substring(arg.indexOf('=') + 1)));
                    break;
                case "hold":
                    app.hold(arg.substring(0, arg.indexOf('=')), Long.parseLong(arg.substring(arg.indexOf('=') + 1)));
                    break;
                case "drop":
                    app.drop(arg.substring(0, arg.indexOf('=')).replace('_', ' '), arg.substring(arg.indexOf('=') + 1).replace('_', ' '));
                    break;
                case "longpress":
                    app.longPress(arg.replace('_', ' '));
                    break;
                case "notify":
                    app.notification(arg);
                    break;
                case "contact":
                    app.contact(arg.substring(0, arg.indexOf('=')).replace('_', ' '), arg.substring(arg.indexOf('=') + 1));
                    break;
                case "link":
                    app.tapLink(arg.replace('_', ' '));
                    break;
                case "wait":
                    app.run(Long.parseLong(arg));
                    break;
                case "photo":
                    app.photo();
                    break;
                case "back":
                    app.back();
                    break;
                case "location":
                    System.setProperty("location", arg);
                    break;
                case "mic":
                    if (arg.isEmpty())
                        microphone(new short[0], 16000);
                    else
                        wav(new File(arg));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + step);
                }
                app.run(1000);
                show(app, n++, step);
            }
        } finally {
            classroom.close();
            backend.stop();
        }
    }

    /**
     * The phone's media decoder as far as the app sees it: Robolectric's MediaPlayer plays each
     * source (a path, an address, a raw resource) for the length its bytes give (WAV, AMR, MP3).
     */
    private static void media() {
        Map<String, byte[]> opened = new HashMap<>();
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = "fd:" + System.identityHashCode(fd) + "@" + offset;
            try {
                FileInputStream in = new FileInputStream(fd);
                in.getChannel().position(offset);
                opened.put(key, in.readNBytes(4096));
            } catch (IOException e) {
                opened.put(key, new byte[0]);
            }
            return key;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
                f.setAccessible(true);
                String name = (String) f.get(source);
                byte[] bytes = opened.get(name);
                if (bytes == null)
                    try (InputStream in = name.contains("://") ? new URL(name).openStream() : new FileInputStream(name)) {
                        bytes = in.readAllBytes();
                    }
                int ms = millis(bytes);
                return ms > 0 ? new ShadowMediaPlayer.MediaInfo(ms, 0) : null;
            } catch (IOException | ReflectiveOperationException e) {
                return null;
            }
        });
    }

    /**
     * The phone's microphone: each recording hears the samples (mono, at rate) from its start, as
     * many as the clock has brought since then, and silence after them until the app stops it.
     */
    private static void microphone(short[] samples, int rate) {
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> heard = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> heard.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            final long start = SystemClock.uptimeMillis();
            long given;

            @Override
            public int readInShortArray(short[] out, int offset, int size, boolean blocking) {
                int n = (int) Math.min(size, (SystemClock.uptimeMillis() - start) * r.getSampleRate() / 1000 - given);
                for (int i = 0; i < n; i++, given++) {
                    long at = given * rate / r.getSampleRate();
                    out[offset + i] = at < samples.length ? samples[(int) at] : 0;
                }
                return n;
            }
        }));
    }

    /** The microphone hears the 16-bit PCM WAV file (its channels mixed to one). */
    private static void wav(File file) throws IOException {
        byte[] b = java.nio.file.Files.readAllBytes(file.toPath());
        ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, rate = 0, bits = 0;
        for (int at = 12; at + 8 <= b.length; at += 8 + in.getInt(at + 4)) {
            String chunk = new String(b, at, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
            if (chunk.equals("fmt ")) {
                channels = in.getShort(at + 10);
                rate = in.getInt(at + 12);
                bits = in.getShort(at + 22);
            } else if (chunk.equals("data") && bits == 16) {
                short[] samples = new short[(int) Math.min(in.getInt(at + 4) & 0xFFFFFFFFL, b.length - at - 8) / 2 / channels];
                for (int i = 0; i < samples.length; i++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++)
                        sum += in.getShort(at + 8 + (i * channels + c) * 2);
                    samples[i] = (short) (sum / channels);
                }
                microphone(samples, rate);
                return;
            }
        }
        throw new IllegalArgumentException(file + " is no 16-bit PCM WAV");
    }

    /**
     * The phone's display: a SurfaceView shown on the top screen gets its surface (created, then
     * sized) at the next frame, and loses it when it no longer shows.
     */
    private static void surfaces(AppDriver app) {
        Set<SurfaceView> given = new HashSet<>();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                Set<SurfaceView> shown = new HashSet<>();
                surfaceViews(app.top().getWindow().getDecorView(), shown);
                for (SurfaceView v : shown)
                    if (given.add(v)) {
                        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(v).getFakeSurfaceHolder();
                        for (SurfaceHolder.Callback c : new HashSet<>(holder.getCallbacks())) {
                            c.surfaceCreated(holder);
                            c.surfaceChanged(holder, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
                        }
                    }
                for (SurfaceView v : new HashSet<>(given))
                    if (!shown.contains(v)) {
                        given.remove(v);
                        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(v).getFakeSurfaceHolder();
                        for (SurfaceHolder.Callback c : new HashSet<>(holder.getCallbacks()))
                            c.surfaceDestroyed(holder);
                    }
                main.postDelayed(this, 16);
            }
        });
    }

    private static void surfaceViews(View v, Set<SurfaceView> shown) {
        if (v instanceof SurfaceView && v.isShown() && v.getWidth() > 0)
            shown.add((SurfaceView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                surfaceViews(((ViewGroup) v).getChildAt(i), shown);
    }

    /** The length in ms of WAV, AMR or (constant bit rate) MP3 audio; 0 for other bytes. */
    static int millis(byte[] b) {
        ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        String head = new String(b, 0, Math.min(6, b.length), java.nio.charset.StandardCharsets.ISO_8859_1);
        if (head.startsWith("RIFF")) {
            long byteRate = 0;
            for (int at = 12; at + 8 <= b.length; at += 8 + in.getInt(at + 4)) {
                String chunk = new String(b, at, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
                if (chunk.equals("fmt "))
                    byteRate = in.getInt(at + 16);
                else if (chunk.equals("data") && byteRate > 0)
                    // a streaming writer leaves the size open (0xFFFFFFFF): the bytes after the header
                    return (int) (Math.min(in.getInt(at + 4) & 0xFFFFFFFFL, b.length - at - 8) * 1000 / byteRate);
            }
        } else if (head.equals("#!AMR\n")) {
            int[] sizes = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
            int frames = 0;
            for (int at = 6; at < b.length; at += 1 + sizes[(b[at] >> 3) & 15])
                frames++;
            return frames * 20;
        } else {
            int at = head.startsWith("ID3") ? 10 + ((b[6] & 127) << 21 | (b[7] & 127) << 14 | (b[8] & 127) << 7 | b[9] & 127) : 0;
            for (; at + 3 < b.length; at++)
                if ((b[at] & 0xFF) == 0xFF && (b[at + 1] & 0xE0) == 0xE0) {
                    boolean mpeg1 = (b[at + 1] & 0x18) == 0x18;
                    int[] kbps = mpeg1 ? new int[] { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 }
                            : new int[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
                    int rate = kbps[Math.min(14, (b[at + 2] >> 4) & 15)];
                    return rate == 0 ? 0 : (int) ((b.length - at) * 8L / rate);
                }
        }
        return 0;
    }

    private static void show(AppDriver app, int n, String step) throws Exception {
        String png = "target/start/screen-" + n + ".png";
        try {
            app.png(new File(png));
        } catch (RuntimeException | LinkageError e) {
            png = "no PNG: " + e;
        }
        System.out.println("== " + n + " " + step + " (" + png + ")\n" + app.screen());
    }
}

package com.telnevia.talk.activity;

import com.telnevia.talk.core.AppCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Properties;

import backend.BackendServer;
import classroom.ClassroomServer;

/**
 * The app's start (README "Start"; not a test: `./start [steps]` runs it). Starts the backend and
 * classroom stand-ins where the app's settings point, launches the manifest's launcher activity,
 * and after the launch and each step prints what the screen shows and draws it to
 * target/start/screen-N.png. Steps: tap:ID, type:ID=TEXT (_ for a space), sms:ID (types the last
 * SMS code the backend sent), photo (the outside app the app called, camera or crop, answers
 * with a picture), wait:MS, back.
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
            AppDriver app = new AppDriver(backend);
            app.launch();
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
                case "type":
                    app.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1).replace('_', ' '));
                    break;
                case "sms":
                    app.type(arg, app.lastSmsCode());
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

/*
 * Stand-in for the live-video SDK's HTTP task (no live-video service here): sends the body to the URL (a GET when there is
 * none); the native side that would take the answer isn't here, so it is read and dropped.
 */
package com.privonix.platform;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CommTask implements Runnable {
    final String url;
    final byte[] body;

    public CommTask(String url, byte[] body) {
        this.url = url;
        this.body = body;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (body != null && body.length > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(body);
            }
            InputStream in = c.getInputStream();
            while (in.read() != -1) {
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

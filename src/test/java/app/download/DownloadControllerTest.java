/*
 * Runs DownloadController against a small HTTP server on a background thread bound to loopback. In
 * each test the first answer is cut off after 160 KB and held open, so the download stalls partway
 * and is removed; a second create is then expected to finish. One test expects the second request
 * to carry a Range from a non-zero offset, the zip to be unpacked into a folder, and the working
 * files to be gone. The other changes the server's file between requests and expects the final
 * file to equal only the new content.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ext.utils.ServiceRegistry;
import app.http.HttpCenter;
import com.telnevia.talk.activity.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {
	@Test
	public void lessonZipCutOffResumesAtItsTargetAndUnpacks() throws Exception {
		// a lesson zip of one 256 KB recording
		byte[] voice = new byte[256 * 1024];
		// A fixed seed keeps the recording the same on every run, so the downloaded and unpacked
		// bytes can be compared exactly.
		new Random(7).nextBytes(voice);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("m1/voice.aac"));
			out.write(voice);
		}
		byte[] data = zip.toByteArray();
		List<String> ranges = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port; the url below reads it back with getLocalPort.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true) {
					try (Socket s = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
						String range = null;
						// Reads header lines until the blank line that ends the request, keeping
						// only the Range value.
						for (String line; !(line = in.readLine()).isEmpty();) {
							if (line.toLowerCase().startsWith("range:")) range = line.substring(6).trim();
						}
						// Each request's Range header, or "null" when there was none, is kept so
						// the test can check what the second request asked for.
						ranges.add(String.valueOf(range));
						// Strips every non-digit from a value such as "bytes=163840-" to get the
						// start offset, here 163840.
						int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
						// Without a range the whole file goes out as 200; with one it is a 206
						// whose Content-Range runs from the offset to the last byte, over the full
						// length.
						String status = range == null ? "200 OK" : "206 Partial Content\r\nContent-Range: bytes " + from + "-" + (data.length - 1) + "/" + data.length;
						OutputStream out = s.getOutputStream();
						out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + (data.length - from) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
						// the first answer stalls after 160 KB until the client gives up
						out.write(data, from, range == null ? 160 * 1024 : data.length - from);
						// Keeps the first connection open by reading until the client closes it,
						// so the client sees a stall rather than an end of stream.
						while (range == null && in.read() >= 0) {
						}
					}
				}
			} catch (IOException stopped) {
			}
		}).start();
		// The app context is registered and the HTTP center created before any download starts;
		// both are released in the finally block.
		ServiceRegistry.register("app", RuntimeEnvironment.getApplication());
		HttpCenter.create(null, null);
		try {
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/lesson.zip";
			File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lesson.zip");
			File lessonDir = new File(target.getParentFile(), "lesson");
			// Once a download finishes, this listener is expected to unpack the zip into
			// lessonDir.
			DownloadPolicy.RenameDownloadListener rename = new DownloadPolicy.UnzipDownloadListener(lessonDir.getPath(), false);

			DownloadController.create("lesson", url, target, rename);
			// The zip is a little over 256 KB and the first answer gives 160 KB of it, roughly 62
			// percent, so 40 percent is reached before the stall.
			assertTrue(AppDriver.idleUntil(() -> DownloadController.getProgress("lesson") >= 40, 10000));
			// Removing the stalled download is expected to leave nothing at the target path, while
			// the next create still resumes from a non-zero offset.
			DownloadController.remove("lesson");
			assertFalse(target.exists());

			DownloadTask task = DownloadController.create("lesson", url, target, rename);
			assertTrue(AppDriver.idleUntil(() -> DownloadController.getState("lesson") == DownloadController.STATE_FINISHED, 10000));
			assertEquals(100, DownloadController.getProgress("lesson"));
			// The second request must ask for a range starting above zero, showing it resumed from
			// the partial data instead of starting over.
			assertTrue(ranges.toString(), ranges.get(1).matches("bytes=[1-9]\\d*-"));
			assertArrayEquals(data, Files.readAllBytes(target.toPath()));
			assertArrayEquals(voice, Files.readAllBytes(new File(lessonDir, "m1/voice.aac").toPath()));
			// After finishing, the task's working file and its ".ts" companion are expected to be
			// gone, leaving only the target and the unpacked folder.
			assertFalse(task.getFile().exists());
			assertFalse(new File(task.getFile() + ".ts").exists());
		} finally {
			HttpCenter.getInstance().release();
			HttpCenter.destroyInstance();
			server.close();
		}
	}

	@Test
	public void fileChangedOnTheServerRestartsInsteadOfResuming() throws Exception {
		// the server's file is replaced by a shorter one after the first answer was cut off
		byte[] old = new byte[256 * 1024], data = new byte[200 * 1024];
		// Two seeds give two different contents; request 0 is answered from old and every later
		// request from the shorter data.
		new Random(1).nextBytes(old);
		new Random(2).nextBytes(data);
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				for (int n = 0; ; n++) {
					try (Socket s = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
						int from = 0;
						for (String line; !(line = in.readLine()).isEmpty();) {
							// Any Range header sets the start offset; without one the server
							// answers from byte 0 with 200.
							if (line.toLowerCase().startsWith("range:")) from = Integer.parseInt(line.replaceAll("\\D", ""));
						}
						byte[] body = n == 0 ? old : data;
						// The resume asks from about 163840, the end of the old partial, but gets
						// a 206 against the 204800-byte new file: 40960 bytes with a different
						// total length.
						String status = from == 0 ? "200 OK" : "206 Partial Content\r\nContent-Range: bytes " + from + "-" + (body.length - 1) + "/" + body.length;
						OutputStream out = s.getOutputStream();
						out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + (body.length - from) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
						out.write(body, from, n == 0 ? 160 * 1024 : body.length - from);
						while (n == 0 && in.read() >= 0) {
						}
					}
				}
			} catch (IOException stopped) {
			}
		}).start();
		ServiceRegistry.register("app", RuntimeEnvironment.getApplication());
		HttpCenter.create(null, null);
		try {
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/book.pdf";
			File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.pdf");
			DownloadController.create("book", url, target, new DownloadPolicy.RenameDownloadListener());
			assertTrue(AppDriver.idleUntil(() -> DownloadController.getProgress("book") >= 40, 10000));
			DownloadController.remove("book");

			DownloadController.create("book", url, target, new DownloadPolicy.RenameDownloadListener());
			assertTrue(AppDriver.idleUntil(() -> DownloadController.getState("book") == DownloadController.STATE_FINISHED, 10000));
			// The finished file must equal the new content alone, so the stale 160 KB prefix may
			// not be joined to the new tail.
			assertArrayEquals(data, Files.readAllBytes(target.toPath()));
		} finally {
			HttpCenter.getInstance().release();
			HttpCenter.destroyInstance();
			server.close();
		}
	}
}

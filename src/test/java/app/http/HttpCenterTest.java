/*
 * Runs HttpCenter against a local HttpServer whose handler stores each request and echoes its
 * query back. The tests cover a GET with encoded parameters, a multipart POST with a field and a
 * file, the server's cookie saved to a store file that a new store reads, retries until a late
 * server starts listening, and removal of a cookie once its expiry has passed. setUp and tearDown
 * create and destroy the HttpCenter around every test.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ext.utils.ServiceRegistry;

import com.sun.net.httpserver.HttpServer;
import com.telnevia.talk.activity.AppDriver;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpCenterTest {
	private HttpServer server;
	/**
	 * A one-slot array lets the server's handler lambda write what it saw.
	 */
	private final String[] seen = new String[1];

	@Before
	public void setUp() {
		ServiceRegistry.register("app", RuntimeEnvironment.getApplication());
		HttpCenter.create(null, null);
	}

	@After
	public void tearDown() {
		HttpCenter.getInstance().release();
		HttpCenter.destroyInstance();
		if (server != null) server.stop(0);
	}

	/** Serves on the port; each request's method, query and body land in seen, the reply echoes them. */
	private String serve(int port) throws Exception {
		// Port 0 gives a free port; the retry test passes a port it found earlier.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			InputStream in = ex.getRequestBody();
			String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			// The method, raw query and body are joined; a POST carries no query, hence the "POST
			// null " prefix checked below.
			seen[0] = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body;
			// Every reply sets sid=s42, which the cookie check later expects to find in the store
			// file.
			ex.getResponseHeaders().add("Set-Cookie", "sid=s42; Path=/");
			// URI decoding leaves '+' as it is, so a space sent as '+' still shows in the reply as
			// "a+b".
			byte[] out = ("ok " + ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(out); }
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	/** Starts the item and runs the UI thread until its string result arrives. */
	static String run(HttpItem item) throws Exception {
		final String[] result = new String[1];
		// Runs on HttpCenter's handler and keeps the result as "code body"; if nothing arrives
		// within 10 s, run returns null.
		item.setExecutor(HttpCenter.getHandler()).setListener((HttpConstants.StringCallback) (i, code, str, e) -> result[0] = code + " " + str);
		item.start();
		AppDriver.idleUntil(() -> result[0] != null, 10000);
		return result[0];
	}

	@Test
	public void getAndMultipartPostReachTheServer() throws Exception {
		String url = serve(0);
		HttpItem get = new HttpItem().setUrl(url).setRequestType(0);
		get.getParams().put("q", "a b").putInt("page", 2);
		String reply = run(get);
		assertTrue(reply, reply.startsWith("200 ok "));
		// The space in "a b" is expected to be form-encoded as '+'.
		assertTrue(reply, reply.contains("q=a+b") && reply.contains("page=2"));

		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) { out.write("JPEGDATA".getBytes()); }
		HttpItem post = new HttpItem().setUrl(url);
		post.getParams().put("uid", "7").putFile("avatar", photo);
		// A POST puts its fields in the body, so the echoed query is null.
		assertEquals("200 ok null", run(post));
		assertTrue(seen[0], seen[0].startsWith("POST null "));
		// Each multipart part is its header, a blank line, then the value followed by CRLF.
		assertTrue(seen[0], seen[0].contains("name=\"uid\"\r\n\r\n7\r\n"));
		assertTrue(seen[0], seen[0].contains("name=\"avatar\"; filename=\"face.jpg\""));
		assertTrue(seen[0], seen[0].contains("\r\n\r\nJPEGDATA\r\n--"));

		// the server's cookie is in the store file that a new store reads
		File cks = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cks.db");
		List<Cookie> cookies = new PropertiesCookieStore(cks.getPath()).getCookies();
		assertEquals(1, cookies.size());
		assertEquals("s42", cookies.get(0).getValue());
	}

	@Test
	public void retriesUntilTheServerListens() throws Exception {
		int port;
		// Binds a free port and closes it at once, so the port is known but nothing listens on it
		// yet.
		try (ServerSocket probe = new ServerSocket(0)) { port = probe.getLocalPort(); }
		HttpItem get = new HttpItem().setUrl("http://127.0.0.1:" + port + "/api").setRequestType(0);
		new Thread(() -> {
			// The server starts 1.5 s later, so the GET must keep retrying at least that long to
			// get "200 ok null".
			try { Thread.sleep(1500); serve(port); } catch (Exception e) { throw new RuntimeException(e); }
		}).start();
		assertEquals("200 ok null", run(get));
	}

	@Test
	public void expiredCookiesLeaveTheStore() {
		String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "c.db").getPath();
		PropertiesCookieStore store = new PropertiesCookieStore(path);
		BasicClientCookie cookie = new BasicClientCookie("sid", "1");
		cookie.setDomain("127.0.0.1");
		cookie.setPath("/");
		cookie.setExpiryDate(new Date(System.currentTimeMillis() + 60000));
		store.addCookie(cookie);
		// A cookie that expires in a minute is written and read back by a new store on the same
		// file.
		assertEquals(1, new PropertiesCookieStore(path).getCookies().size());
		cookie.setExpiryDate(new Date(System.currentTimeMillis() - 1000));
		// Adding the same cookie again with a past expiry is expected to remove it from the file.
		store.addCookie(cookie);
		assertTrue(new PropertiesCookieStore(path).getCookies().isEmpty());
	}
}

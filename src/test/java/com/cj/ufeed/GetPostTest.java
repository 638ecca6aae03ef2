/*
 * Tests `GetPost.doAction` against an echo server in the same JVM. The server reports back the
 * request line, two headers and the body, so each test can inspect exactly what was sent.
 * Arguments are passed in this order: method, URL, params, headers, post value, an int (5000 or
 * -1), proxy host and proxy port. Other tests cover the non-text result, saving to a local path
 * (absolute, or relative to a mock servlet context), proxy routing and the failure messages for
 * each kind of error.
 */
package com.cj.ufeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockServletContext;

import com.sun.net.httpserver.HttpServer;

public class GetPostTest {
    private static HttpServer server;
    private static String base;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Echoes the request line, the X-Test header and the body; the path's first part picks the content type. */
    @BeforeClass
    public static void startEchoServer() throws Exception {
        // Port 0 asks for a free ephemeral port. The real port is read back into `base` after
        // `start`.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                for (int c; (c = in.read()) >= 0;) body.write(c);
            }
            // A header that is absent prints as `null` through string concatenation. The URI
            // includes the query, so the save test can check that `?x=1` was sent.
            byte[] echo = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                    + "X-Test: " + exchange.getRequestHeaders().getFirst("X-Test") + "\n"
                    + "Content-Type: " + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            // Paths under `/api/` get a JSON content type and everything else gets text. This
            // choice drives the non-text result and the saved file's extension.
            boolean api = exchange.getRequestURI().getPath().startsWith("/api/");
            exchange.getResponseHeaders().set("Content-Type", api ? "application/json; charset=utf-8" : "text/plain;charset=UTF-8");
            exchange.sendResponseHeaders(200, echo.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(echo);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopEchoServer() {
        server.stop(0);
    }

    @Test
    public void getReturnsTextBodyAndSendsHeaders() {
        Hashtable headers = new Hashtable();
        headers.put("X-Test", "hello");
        // The lower-case method name `get` still produces a `GET` request line.
        String body = new GetPost().doAction("get", base + "/files/report", null, headers, null, 5000, null, null);
        assertTrue(body, body.startsWith("GET /files/report\nX-Test: hello\n"));
    }

    @Test
    public void nonTextResponseIsNotReturned() {
        // For an `application/json` response the body is not returned; only the marker text is.
        assertEquals("non-text data", new GetPost().doAction("GET", base + "/api/json", null, null, null, -1, null, null));
    }

    @Test
    public void postSendsParamsFormEncodedElseThePostValue() {
        Hashtable params = new Hashtable();
        params.put("q", "a b&c");
        // When params are non-empty they are form-encoded, with the space as `+` and `&` as `%26`,
        // and the post value `ignored` is dropped.
        String body = new GetPost().doAction("POST", base + "/form", params, null, "ignored", -1, null, null);
        assertTrue(body, body.endsWith("Content-Type: application/x-www-form-urlencoded\nq=a+b%26c"));
        // When params are empty, the post value is sent as the raw body.
        body = new GetPost().doAction("POST", base + "/form", new Hashtable(), null, "raw value", -1, null, null);
        assertTrue(body, body.endsWith("\nraw value"));
    }

    @Test
    public void savesIntoFolderNamedAfterUrlAndBareSubtype() throws Exception {
        GetPost getPost = new GetPost();
        getPost.setLocalPath(temp.getRoot().getAbsolutePath());
        // The file name is the last path segment plus the bare subtype: `/api/json?x=1` with
        // `application/json; charset=utf-8` gives `json.json`. The query and the charset parameter
        // are left out.
        assertEquals("non-text data", getPost.doAction("GET", base + "/api/json?x=1", null, null, null, -1, null, null));
        String saved = new String(Files.readAllBytes(new File(temp.getRoot(), "json.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.startsWith("GET /api/json?x=1\n"));
    }

    @Test
    public void relativeLocalPathIsUnderTheWebAppRoot() throws Exception {
        File root = temp.getRoot();
        // The target folder is created beforehand, because the test does not rely on `GetPost`
        // creating it.
        new File(root, "saved").mkdir();
        GetPost getPost = new GetPost();
        // The mock context's `file:` base makes the relative `saved` resolve under the temp root,
        // so `/files/report` saves as `saved/report.plain`.
        getPost.setContext(new MockServletContext("file:" + root.getAbsolutePath()));
        getPost.setLocalPath("saved");
        String body = getPost.doAction("GET", base + "/files/report", null, null, null, -1, null, null);
        assertEquals(body, new String(Files.readAllBytes(new File(root, "saved/report.plain").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void proxySettingsSendNonLocalRequestsThroughTheProxy() {
        System.clearProperty("http.proxyHost"); // one given to the build would win over GetPost's
        try {
            // A `.invalid` host cannot resolve, so this request can only arrive via the proxy. The
            // proxy then receives the absolute URL in its request line.
            String body = new GetPost().doAction("GET", "http://feeds.example.invalid/user", null, null, null, -1,
                    "localhost", "" + server.getAddress().getPort());
            assertTrue(body, body.startsWith("GET http://feeds.example.invalid/user\n"));
        } finally {
            // These properties are JVM-wide, so they are cleared even on failure. Otherwise later
            // tests would keep routing through the proxy.
            System.clearProperty("proxySet");
            System.clearProperty("proxyHost");
            System.clearProperty("proxyPort");
        }
    }

    @Test
    public void failuresReturnTheMatchingMessage() throws Exception {
        String closed;
        // The socket takes a free port and closes at once, so connections to `closed` are refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = "http://localhost:" + socket.getLocalPort() + "/x";
        }
        // Each failure kind has its own message: an unparsable URL, a refused GET, and a refused
        // POST.
        assertEquals("Could not connect to nourl", new GetPost().doAction("GET", "nourl", null, null, null, -1, null, null));
        assertEquals("Could not read/save response from " + closed, new GetPost().doAction("GET", closed, null, null, null, -1, null, null));
        assertEquals("Could not post data to " + closed, new GetPost().doAction("POST", closed, null, null, "v", -1, null, null));
    }
}

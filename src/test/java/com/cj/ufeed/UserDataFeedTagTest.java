/*
 * Tests how `UserDataFeedTag` finds a feed link in a profile page's head. A local server is
 * installed as the JVM-wide HTTP proxy, so the tag's fetch of the profile page for `bob` on
 * Twitter is answered with whatever markup the current test puts in `page`. The tag runs through
 * its start and end steps, and the result is read from the page attribute named by its id.
 */
package com.cj.ufeed;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockPageContext;

import com.sun.net.httpserver.HttpServer;

/** Feed discovery on a profile page that the test serves, as a proxy for the profile's host. */
public class UserDataFeedTagTest {
    private static HttpServer proxy;
    /**
     * `page` is volatile because it is written by the test thread and read by the server's handler
     * thread.
     */
    private static volatile String page;

    @BeforeClass
    public static void startProxy() throws Exception {
        proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proxy.createContext("/", exchange -> {
            // A null page is answered with 404 and an empty body, which simulates a failed profile
            // fetch.
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        proxy.start();
        // The proxy is set only after `start`, when the ephemeral port is known. It is cleared in
        // `stopProxy` so other tests connect directly.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
    }

    @AfterClass
    public static void stopProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        proxy.stop(0);
    }

    private static String feedOf(String profilePage) throws Exception {
        page = profilePage;
        MockPageContext pageContext = new MockPageContext();
        UserDataFeedTag tag = new UserDataFeedTag();
        tag.setPageContext(pageContext);
        // The id names the page attribute that receives the feed URL.
        tag.setId("feed");
        tag.setName("bob");
        tag.setService("Twitter");
        tag.doStartTag();
        tag.doEndTag();
        return (String) pageContext.getAttribute("feed");
    }

    @Test
    public void takesTheFirstRssOrAtomLink() throws Exception {
        // The icon link is skipped because its type is not a feed. The atom link comes before the
        // rss link, so it wins, whatever the tag case.
        assertEquals("http://h/atom", feedOf("<html><HEAD><link rel=\"icon\" href=\"http://h/icon\">"
                + "<LINK rel=\"alternate\" type=\"application/atom+xml\" href=\"http://h/atom\">"
                + "<link type=\"application/rss+xml\" href=\"http://h/rss\"></head><body></body></html>"));
        assertEquals("http://h/rss", feedOf("<head><link type=\"application/rss+xml\" href=\"http://h/rss\"></head>"));
    }

    @Test
    public void readsHrefQuotedEitherWayOrUnquoted() throws Exception {
        assertEquals("http://h/a", feedOf("<head><link type='application/rss+xml' href='http://h/a'></head>"));
        // This checks that spaces around `=` and a self-closing tag still yield the href.
        assertEquals("http://h/b", feedOf("<head><link type=\"application/rss+xml\" href = \"http://h/b\" /></head>"));
        assertEquals("http://h/c", feedOf("<head><link type=application/rss+xml href=http://h/c></head>"));
    }

    @Test
    public void noHeadEndOrFailedFetchIsUnknown() throws Exception {
        // The page has a feed link but no `</head>`, so no link is taken.
        assertEquals("UNKNOWN", feedOf("<head><link type=\"application/rss+xml\" href=\"http://h/rss\"><body></body>"));
        assertEquals("UNKNOWN", feedOf(null));
    }
}

/*
 * Runs the example JSP on a live server and checks the feed URL it produces for each user name and
 * service. Before any test runs, the profile-page proxy is started on the port given in
 * `stub.port`. Each test requests `index.jsp` on `jetty.port` with a name and a service, reads the
 * whole response, and then either cuts out the `written` span or searches the raw page text.
 */
package com.cj.ufeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.ProfilePages;

/** The example page, served by Jetty with the profile pages' stand-in as its HTTP proxy. */
public class ExamplePageIT {
    private static HttpServer profilePages;

    @BeforeClass
    public static void startProfilePages() throws Exception {
        // `Integer.getInteger` returns null when `stub.port` is unset, so unboxing it for `start`
        // throws before any test runs.
        profilePages = ProfilePages.start(Integer.getInteger("stub.port"));
    }

    @AfterClass
    public static void stopProfilePages() {
        profilePages.stop(0);
    }

    private static String page(String name, String service) throws Exception {
        // Only the name is URL-encoded, so service values passed here must already be safe in a
        // query string.
        URL url = new URL("http://localhost:" + Integer.getInteger("jetty.port") + "/index.jsp?name="
                + URLEncoder.encode(name, "UTF-8") + "&service=" + service);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = url.openStream()) {
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across reads still decodes correctly.
            for (int c; (c = in.read()) >= 0;) out.write(c);
        }
        return out.toString("UTF-8");
    }

    private static String written(String page) {
        // The start index is 19, the length of the opening tag. The end is the first `</span>`
        // anywhere on the page, so the written span must close before any other span does.
        return page.substring(page.indexOf("<span id=\"written\">") + 19, page.indexOf("</span>"));
    }

    @Test
    public void writesFixedPatternFeedForServiceInAnyCase() throws Exception {
        assertEquals("http://ws.audioscrobbler.com/1.0/user/bob/recenttracks.rss", written(page("bob", "LastFm")));
    }

    @Test
    public void escapesTheWrittenUrl() throws Exception {
        // The name travels URL-encoded, and the page writes it back HTML-escaped: `&` becomes
        // `&amp;` and `<` becomes `&lt;`.
        assertEquals("http://friendfeed.com/a&amp;b&lt;c?format=atom", written(page("a&b<c", "friendfeed")));
    }

    @Test
    public void idExposesTheUrlAsPageVariableAndWritesNothing() throws Exception {
        String page = page("dan", "digg");
        // This matches the literal markup, blank line included, so it also pins down the JSP's
        // layout around the variable span.
        assertTrue(page, page.contains("</p>\n\n<p>Variable: <span id=\"variable\">http://digg.com/users/dan/history.rss</span>"));
    }

    @Test
    public void unknownServiceIsUnknown() throws Exception {
        assertEquals("UNKNOWN", written(page("bob", "myspace")));
    }

    @Test
    public void flickrAndTwitterTakeTheFeedAdvertisedOnTheProfilePage() throws Exception {
        assertEquals("http://www.flickr.com/feeds/photos/erin.rss", written(page("erin", "flickr")));
        assertEquals("http://www.twitter.com/feeds/fay.rss", written(page("fay", "twitter")));
    }
}

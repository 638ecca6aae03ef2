/*
 * A JSP body tag that turns a service name and a user name into a feed URL. Most services get a
 * URL built from a fixed pattern. For two of them, getRSS fetches the user's page with GetPost and
 * parseData picks the first RSS or Atom link tag in its head. The result is stored as a page-scope
 * attribute under id or, without an id, written HTML-escaped to the page. The tag body is read and
 * discarded, and dropData clears the attributes after each use.
 */
package com.cj.ufeed;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class UserDataFeedTag extends BodyTagSupport {
/**
 * Returned for an unrecognised service and when no feed link is found on a fetched page.
 */
private static final String UNKNOWN_URL= "UNKNOWN";
private String service = null;
private String id = null;
private String name = null;
private String s_body = null;

public void setId(String id) { this.id = id; }
public String getId() { return id; }

public void setService(String service) { this.service = service; }
public String getService() { return service; }

public void setName(String name) { this.name = name; }
public String getName() { return name; }

/**
 * Clearing the body keeps its text out of the page, and returning SKIP_BODY means the body is
 * evaluated only once.
 */
public int doAfterBody() throws JspException {
	BodyContent body_content = getBodyContent();
	if (body_content==null) s_body = "";
	else {
        s_body = body_content.getString();
        if (s_body==null) s_body = "";
        // Clear content... must do this so nothing gets printed
        body_content.clearBody();
        }
	return(SKIP_BODY);
	}

public int doEndTag() throws JspException {
	if (s_body==null) s_body = "";
    else s_body = s_body.trim();
    // The service attribute must be set; upper-casing makes the match case-insensitive, so any
    // capitalisation of a listed name works.
    String feed_url= getFeed(name,service.toUpperCase());
    // This page attribute backs the scripting variable that strVariable declares for id.
    if (id!=null) pageContext.setAttribute(id,feed_url,PageContext.PAGE_SCOPE);
    else {
        try {
            pageContext.getOut().write(escapeHtml(feed_url));
            }
        catch (Exception e) {
            throw new JspException("Could not write data: "+e.getMessage());
            }
        }
    // Tag handler instances may be reused, so the attributes are cleared to keep one use's values
    // out of the next.
    dropData();
    return(EVAL_PAGE);
    }

public void release() { dropData(); }

/**
 * Escapes the five HTML special characters, so a<b becomes a&lt;b; null gives an empty string.
 */
private static String escapeHtml(String s) {
    if (s == null) return "";
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
    return sb.toString();
    }

// Upper-cases char by char, so the copy keeps the original's length and offsets: String.toUpperCase
// turns a Latin-1 sharp s into "SS".
private static String upperCase(String s) {
    char[] c = s.toCharArray();
    for (int i = 0; i < c.length; i++) c[i] = Character.toUpperCase(c[i]);
    return new String(c);
    }

/**
 * Expects an upper-case service and compares it exactly; the name is inserted into the URL
 * unencoded.
 */
private String getFeed(String name,String service){
    if ("DELICIOUS".equals(service)) return "http://del.icio.us/rss/"+name;
    if ("DIGG".equals(service)) return "http://digg.com/users/"+name+"/history.rss";
    if ("FLICKR".equals(service)) return getRSS("http://www.flickr.com/photos/"+name);
    if ("LIVEJOURNAL".equals(service)) return "http://"+name+".livejournal.com/data/rss.xml";
    if ("LASTFM".equals(service)) return "http://ws.audioscrobbler.com/1.0/user/"+name+"/recenttracks.rss";
    if ("STUMBLEUPON".equals(service)) return "http://rss.stumbleupon.com/user/"+name+"/favorites";
    if ("TWITTER".equals(service)) return getRSS("http://www.twitter.com/"+name);
    if ("YOUTUBE".equals(service)) return "http://gdata.youtube.com/feeds/base/users/"+name+"/favorites?alt=rss&v=2&client=ytapi-youtube-profile";
    if ("POSTEROUS".equals(service)) return "http://"+name+".posterous.com/rss.xml";
    if ("FRIENDFEED".equals(service)) return "http://friendfeed.com/"+name+"?format=atom";
    return UNKNOWN_URL;
    }

private String getRSS(String url){
    ArrayList rss = new ArrayList();
    // The request uses no headers, no proxy and a timeout of -1, which keeps the current global
    // timeouts; error and "non-text data" strings from GetPost contain no </HEAD>, so they end in
    // UNKNOWN_URL.
    String page_data= new GetPost().doAction("GET",url,null,null,null,-1,null,null);
    parseData(page_data,rss);
    if (rss.size()>0) return (String) rss.get(0);
    return UNKNOWN_URL;
    }

private void parseData(String data,ArrayList rss) {
    if (data==null) return;
    if (data.length()==0) return;
    int i;
    String uc_data = upperCase(data);
    // A head end that is missing or at index 0 leaves nothing to scan; cutting both strings at it
    // keeps link tags in the body out of the search.
    i = uc_data.indexOf("</HEAD>");
    if (i<=0) return;
    data = data.substring(0,i);
    uc_data= uc_data.substring(0,i);
    String n;
    for (int k; uc_data.length()>0;) {
        i = uc_data.indexOf("<LINK ");
        if (i<0) break;
        // Skips "<LINK" in both strings by the same amount, which works because upperCase keeps
        // the two strings' offsets aligned.
        uc_data = uc_data.substring(i+5);
        data = data.substring(i+5);
        // Find the end of the tag (if any)
        k = uc_data.indexOf(">");
        if (k<=0) break;
        // Get the whole link tag
        n = data.substring(0,k); // data for this link tag string
        // The tag must name an RSS or Atom type at an index above 0 and must contain HREF; the
        // value is then taken after the "=" that follows the first HREF.
        i = upperCase(n).indexOf("APPLICATION/RSS+XML");
        if (i<=0) i = upperCase(n).indexOf("APPLICATION/ATOM+XML");
        if (i<=0) continue;
        i = upperCase(n).indexOf("HREF");
        if (i<=0) continue;
        // Get url
        n = n.substring(i+4).trim();
        while (n.length()>0 && n.charAt(0) != '=') n = n.substring(1);
        // Skip the '=' itself
        if (n.length()>0) n = n.substring(1);
        n = n.trim();
        if (n.length()==0) continue;
        // Strips leading quotes and whitespace, then copies up to the next quote, whitespace or
        // ">", so href="/feed.xml" gives /feed.xml, which is kept relative as found.
        while (n.length()>0 && (n.charAt(0) == '\'' || n.charAt(0) == '"' || n.charAt(0) == ' ' || n.charAt(0) == '\t'
                                || n.charAt(0) == '\n' || n.charAt(0) == '\r')) n = n.substring(1);
        StringBuffer new_n = new StringBuffer("");
        while (n.length()>0 && n.charAt(0) != '\'' && n.charAt(0) != '"' && n.charAt(0) != ' ' && n.charAt(0) != '\t'
                                && n.charAt(0) != '\n' && n.charAt(0) != '\r' && n.charAt(0) != '>') {
            char c = n.charAt(0); n = n.substring(1);
            new_n.append(c); // Add and eat the character
            }
        n = new_n.toString();
        if (n.length()>0) rss.add(n);
        }
	}

private void dropData() {
    id = null;
    name = null;
    service = null;
    s_body = null;
    }
}

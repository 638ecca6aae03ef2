/*
 * Sends an HTTP GET or POST through URLConnection and returns the response body as a string. It
 * can also copy the raw bytes to a local file. doAction first writes timeout and proxy settings
 * into the JVM-wide system properties, so they stay in force for every later connection in the
 * process. It then hands off to doGet or doPost. Both read the response one byte at a time, keep
 * text bodies in a buffer and, when localPath is set, write every byte to the file chosen by
 * getFile. A relative local path is resolved against the servlet context root, so setContext must
 * be called before one is used.
 */
package com.cj.ufeed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletContext;

public class GetPost {
private String NEWLINE = "\n";
/**
 * Null means nothing is saved and a non-text response yields only the marker "non-text data";
 * otherwise it names either a target file or a directory in which getFile derives the file name.
 */
private String localPath=null;
private ServletContext context=null;

public GetPost() {
    this.NEWLINE = System.getProperty("line.separator");
    localPath=null;
    }

public void setLocalPath(String p) { localPath=p; }
public String getLocalPath() { return localPath; }
public void setContext(ServletContext c) { context=c; }
public ServletContext getContext() { return context; }

public String doAction(String action,String url,Hashtable params,Hashtable headers,String post_value,int timeout,String proxy_server,String proxy_port){
    // The values are in milliseconds and, being system properties, are not reset afterwards; a
    // timeout of zero or less leaves whatever was set before.
    if (timeout>0) {
        Properties systemProperties = System.getProperties();
        systemProperties.put("sun.net.client.defaultConnectTimeout", ""+timeout);
        systemProperties.put("sun.net.client.defaultReadTimeout", ""+timeout);
        System.setProperties(systemProperties);
        }
    // Both host and port must be non-null for the proxy to be set; like the timeouts, it stays set
    // for the whole JVM.
    if (proxy_server!=null&&proxy_port!=null){
        Properties systemProperties = System.getProperties();
        systemProperties.put("proxySet", "true");
        systemProperties.put("proxyHost", proxy_server);
        systemProperties.put("proxyPort", proxy_port);
        System.setProperties(systemProperties);
        }
    // The action must not be null; it is matched case-insensitively, and anything other than GET,
    // such as "PUT", is sent as a POST.
    if ("GET".equals(action.toUpperCase())) return doGet(url,headers);
    else return doPost(url,params,headers,post_value);
    }

private String doPost(String url,Hashtable params,Hashtable headers,String post_value) {
    URLConnection conn = null;
    BufferedInputStream in = null;
    PrintWriter out = null;
    BufferedOutputStream fout = null;
    String contentType = null;
    String postdata = "";
    boolean readable = true;
    StringBuffer buf = new StringBuffer("");
    int c;
    String key;

    /* Create post message */
    if (params!=null) {
        // Builds a form body from params, so {q="a b"} gives "q=a+b"; Hashtable enumeration order
        // is unspecified, so the order of several pairs may vary, and only the values are
        // URL-encoded.
        for(Enumeration enu = params.keys(); enu.hasMoreElements();) {
            if (postdata.length()>0) postdata += "&";
            key = (String)enu.nextElement();
            postdata += key+"=";
            postdata += URLEncoder.encode((String)params.get(key));
            }
        }

    // The raw post_value is sent only when params is null or produced no pairs.
    if (postdata.length()==0) postdata = post_value;

    /* Setup request */
    try {
        conn = new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        // This default is set before the caller's headers so that a header with the same key
        // replaces it.
        conn.setRequestProperty("content-type","application/x-www-form-urlencoded");
        if (headers!=null) {
            for(Enumeration enu = headers.keys(); enu.hasMoreElements();) {
                key = (String)enu.nextElement();
                conn.setRequestProperty(key,(String)headers.get(key));
                }
            }
        out = new PrintWriter(conn.getOutputStream());
        // The body must be written and the stream closed before any response field is read,
        // because reading the response ends the request phase of the connection.
        out.print(postdata); out.close();
        }
    catch (Exception e){
        return "Could not post data to "+url;
        }

    /* Check the response */
    try {
        contentType = conn.getContentType();
        // A missing content type counts as text; "text/html" is readable, while "image/png" is
        // not.
        if (contentType!=null) readable= contentType.startsWith("text");
        if (localPath==null && !readable) return "non-text data";
        // With a local path, a non-text body is still read and saved, but the returned string is
        // just this marker, because the loop below only buffers readable data.
        if (!readable) buf.append("non-text data");
        try {
            in = new BufferedInputStream(conn.getInputStream());
            if (localPath!=null) {
                File f = getFile(url,contentType,localPath);
                fout = new BufferedOutputStream(new FileOutputStream(f));
                }
            while ((c = in.read()) >= 0) {
                // Each byte becomes one char, so a multi-byte UTF-8 character turns into several
                // chars in the result.
                if (readable) buf.append((char)c);
                if (localPath!=null) fout.write(c);
                }
            }
        catch (Exception e){
            // Failures come back as message strings in place of the body, so callers cannot tell
            // them apart by type. The connection and the file are closed first.
            try { if (in!=null) in.close(); } catch (Exception e2) {}
            try { if (fout!=null) fout.close(); } catch (Exception e2) {}
            return "Could not read/save response from "+url;
            }
        if (in!=null) in.close();
        if (fout!=null) { fout.flush(); fout.close(); }
        }
    catch (Exception e){
        return "Could not read response from "+url;
        }
    return buf.toString();
    }

/**
 * Handles the response exactly as doPost does; it differs only in sending no body and no default
 * content type.
 */
private String doGet(String url,Hashtable headers) {
    URLConnection conn = null;
    BufferedInputStream in = null;
    BufferedOutputStream fout = null;
    String contentType = null;
    boolean readable = true;
    StringBuffer buf = new StringBuffer("");
    int c;
    String key;

    /* Setup request */
    try {
        conn = new URL(url).openConnection();
        conn.setDoInput(true);
        conn.setUseCaches(false);
        if (headers!=null) {
            for(Enumeration enu = headers.keys(); enu.hasMoreElements();) {
                key = (String)enu.nextElement();
                conn.setRequestProperty(key,(String)headers.get(key));
                }
            }
        }
    catch (Exception e){
        return "Could not connect to "+url;
        }
    /* Check the response */
    try {
        contentType = conn.getContentType();
        if (contentType!=null) readable= contentType.startsWith("text");
        if (localPath==null && !readable) return "non-text data";
        if (!readable) buf.append("non-text data");

        try {
            in = new BufferedInputStream(conn.getInputStream());
            if (localPath!=null) {
                File f = getFile(url,contentType,localPath);
                fout = new BufferedOutputStream(new FileOutputStream(f));
                }
            while ((c = in.read()) >= 0) {
                if (readable) buf.append((char)c);
                if (localPath!=null) fout.write(c);
                }
            }
        catch (Exception e){
            try { if (in!=null) in.close(); } catch (Exception e2) {}
            try { if (fout!=null) fout.close(); } catch (Exception e2) {}
            return "Could not read/save response from "+url;
            }
        if (in!=null) in.close();
        if (fout!=null) { fout.flush(); fout.close(); }
        }
    catch (Exception e){
        return "Could not read response from "+url;
        }
    return buf.toString();
    }

private File getFile(String url,String type,String localPath){
    String nm;
    File f = lookupFile(context,localPath);

    // If localPath is not an existing directory, it is used as the target file itself.
    if (f.isDirectory()) {
        int i = url.lastIndexOf("/"); nm = url;
        if (i>0 && i!=url.length()-1) nm = nm.substring(i+1);
        if ((i=nm.indexOf("?"))>0) nm = nm.substring(0,i);
        // A name without a dot gets the subtype of the content type as its extension: "image/png;
        // charset=x" becomes "image/png", which turns "pic" into "pic.png".
        if (nm.indexOf(".")<0 && type!=null) {
            // Parameters such as "; charset=UTF-8" are not part of the extension.
            if ((i=type.indexOf(";"))>0) type = type.substring(0,i).trim();
            i = type.indexOf("/");
            if (i>0 && i!=type.length()-1) nm += "."+type.substring(i+1);
            }
        String dir = localPath; String fs = System.getProperty("file.separator");
        // A separator is added unless the directory already ends with the platform separator or
        // "/".
        if (!dir.endsWith(fs) && !dir.endsWith("/")) dir += fs;
        f = lookupFile(context,dir+nm);
        }
    return f;
    }

/**
 * Absolute paths are used as given; relative ones are placed under the web application's root as
 * reported by getRealPath("/").
 */
private File lookupFile(ServletContext context,String path){
    File f = new File(path);
    if (f.isAbsolute()) return f;
    return new File(context.getRealPath("/"),path);
    }
}

/*
 * Sends GET or POST requests to the deployed application and returns the raw response body,
 * leaving decoding to text(). BASE and WEBAPP come from system properties, with local defaults.
 * get is post with a null body, so both share one read path.
 */
package selnebex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Requests to the application that the build deploys in Tomcat (base.url, webapp.dir from the pom). */
public class Http {
    public static final String BASE = System.getProperty("base.url", "http://localhost:8080/selnebex");
    public static final String WEBAPP = System.getProperty("webapp.dir", "target/selnebex");

    public static byte[] get(String path) throws Exception {
        return post(path, null);
    }

    /** POST the body as application/octet-stream, or GET where body is null. */
    public static byte[] post(String path, byte[] body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(BASE + path).openConnection();
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream os = con.getOutputStream()) {
                os.write(body);
            }
        }
        // A status of 400 or more switches to the error stream, so tests can assert on the text of
        // error answers as well.
        try (InputStream is = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = is.read(b)) > 0;) {
                bos.write(b, 0, n);
            }
            return bos.toByteArray();
        }
    }

    public static String text(byte[] bytes) throws Exception {
        // The application's answers are decoded as GBK.
        return new String(bytes, "GBK");
    }
}

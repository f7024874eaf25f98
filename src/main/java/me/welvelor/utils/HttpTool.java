/*
 * Sends one HTTP request with the given method, headers and optional UTF-8 body, and returns the
 * reply body as UTF-8 text. A status of 400 or more becomes the literal "error" instead of an
 * exception, while connection failures still throw IOException. The connection is disconnected on
 * every path through the finally block.
 */
package me.welvelor.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpTool {

    /**
     * @return the response body, or "error" when the server answers with an error status
     * @throws IOException when the server cannot be reached
     */
    public static String httpConnect(String url, String body, Map<String, String> headers, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            // headers must not be null; each entry becomes a request property.
            headers.forEach(conn::setRequestProperty);
            if (body != null) {
                // Output must be enabled before getOutputStream is called; a null body sends no
                // payload.
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Reading the status sends the request. Checking it first avoids calling
            // getInputStream, which throws for error statuses.
            if (conn.getResponseCode() >= 400) {
                return "error";
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream; until then the loop copies chunks of up to
                // 4096 bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}

/*
 * Sends one HTTP request over HttpURLConnection and returns its status code with the whole body
 * read as text. execute copies method, timeouts and headers onto a connection from openConnection,
 * streams any body, then reads the normal or error stream through getResponseStream and
 * readStream; the connection is disconnected in the finally block whether the call returns or
 * throws.
 */
package app.http;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;

public class HttpClient {
    /**
     * Thirty seconds, applied separately as the connect timeout and as the read timeout.
     */
    private static final int MAX_TIMEOUT_MS = 30 * 1000;

    public HttpResponse execute(HttpRequest httpRequest) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(httpRequest.getUrl());
            conn = openConnection(url);
            conn.setRequestMethod(httpRequest.getMethod());
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(HttpClient.MAX_TIMEOUT_MS);
            conn.setReadTimeout(HttpClient.MAX_TIMEOUT_MS);

            Map<String, String> headers = httpRequest.getHeaders();
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                conn.setRequestProperty(key, value);
            }

            ByteBuffer reqBody = httpRequest.getBody();
            if (reqBody != null) {
                conn.setDoOutput(true);
                // Content-Type is set after the copied headers, so a non-null content type
                // replaces any Content-Type header the caller added.
                HttpRequest.ContentType contentType = httpRequest.getContentType();
                if (contentType != null) {
                    conn.setRequestProperty("Content-Type", contentType.getLabel());
                }
                // The limit, not the capacity, marks the end of the encoded bytes; fixed-length
                // mode then requires exactly this many bytes to be written.
                int contentLength = reqBody.limit();

                conn.setFixedLengthStreamingMode(contentLength);

                BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());

                os.write(reqBody.array(), 0, contentLength);
                os.close();
            }

            // getResponseCode returns -1 when the reply is not valid HTTP, and that case is turned
            // into an IOException.
            int statusCode = conn.getResponseCode();
            if (statusCode == -1) {
                throw new IOException("Did not receive valid status code from HttpUrlConnection.");
            } else {
                InputStream is = getResponseStream(conn);

                String contentData = readStream(is);

                return new HttpResponse(statusCode, contentData);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    /**
     * Package-private and non-final, so a subclass in this package can supply its own connection.
     */
    HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }


    private InputStream getResponseStream(HttpURLConnection conn) {
        InputStream response;
        try {
            // getInputStream throws for error statuses such as 404; the error stream then carries
            // the body and may itself be null.
            response = conn.getInputStream();
        } catch (IOException ioEx) {
            // fall back to the error stream

            response = conn.getErrorStream();
        }
        return response;
    }

    private String readStream(InputStream is) throws IOException {
        // A null stream gives the HttpResponse null content.
        if (is == null) {
            return null;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuilder result = new StringBuilder();

        try {
            String value;
            // readLine drops line terminators and each line gets one "\n", so "a\r\nb" becomes
            // "a\nb\n" and an empty stream gives "".
            while ((value = in.readLine()) != null) {
                result.append(value);
                result.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

}

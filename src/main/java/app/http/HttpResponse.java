/*
 * Carries the status code and text body from HttpClient; content is null when no body stream was
 * available.
 */
package app.http;

public class HttpResponse {
    private final int statusCode;
    private final String content;

    public HttpResponse(int statusCode, String content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return isSuccessCode(this.statusCode);
    }

    public static boolean isSuccessCode(int statusCode) {
        // Inclusive 2xx range: 204 counts as success, while 199 and 304 do not.
        return statusCode >= 200 && statusCode <= 299;
    }

    @Override
    public String toString() {
        return "HttpResponse{" +
                "status=" + statusCode +
                ", content='" + content + '\'' +
                '}';
    }
}

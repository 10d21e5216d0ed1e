/*
 * Immutable pair of an HTTP status code and a response body whose type depends on the producer.
 */
package app.resolver;

public class ApiResponse {
    protected final int statusCode;
    protected final Object body;

    public ApiResponse(Object body, int statusCode) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public Object getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

/*
 * Runs payload resolution off the caller's thread: resolve wraps each request in a ResolveTask and
 * hands it to an executor, by default the shared background executor. The task chooses between
 * local content and a network lookup through ResolverClient. It reports through ResolveCallback,
 * which is invoked on the executor thread rather than the caller's thread. Failed server responses
 * are turned into ResolveError values by status code.
 */
package app.resolver;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.ResolvedContentException;
import com.talbemex.dms.resolver.Resolver.ResolveError;

import reader.BackgroundExecutor;

import app.http.HttpResponse;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class ResolveDispatcher {

    public interface ResolveCallback {
        void onPayloadResolved(ResolvedContent payload);
        void onError(Payload payload, ResolveError error);

    }

    private final ExecutorService executor;
    private final ResolverClient resolver;
    private final AppInfo appInfo;

    public ResolveDispatcher(ResolverClient resolver, AppInfo appInfo) {
        this(BackgroundExecutor.getInstance().getExecutor(), resolver, appInfo);
    }

    public void resolve(Payload payload, ResolveCallback callback) {
        Runnable task = new ResolveTask(resolver, appInfo, payload, callback);
        executor.execute(task);
    }

    public ResolveDispatcher(ExecutorService executor, ResolverClient resolver, AppInfo appInfo) {
        this.executor = executor;
        this.resolver = resolver;
        this.appInfo = appInfo;
    }

    // Maps a failed server response to a resolve error
    static ResolveError toResolveError(ApiResponse apiResponse) {
        String body = (String)apiResponse.getBody();

        ResolveError result;
        switch (apiResponse.getStatusCode()) {
            case 400: // Bad request
                if (body.contains("Could not decrypt DSIN")) {
                    result = ResolveError.Error_Secure_Watermark_Failure;
                } else {
                    result = ResolveError.Error_Invalid_Response;
                }
                break;
            case 401: // Auth Error
                result = ResolveError.Error_Invalid_License_Key;
                break;
            case 500:
            default:
                result = ResolveError.Error_Network;
                break;
        }
        return result;
    }

    static class ResolveTask implements Runnable
    {
        final ResolverClient resolver;
        final AppInfo appInfo;
        final Payload payload;
        final ResolveCallback callback;

        ResolveTask(ResolverClient resolver, AppInfo appInfo, Payload payload, ResolveCallback callback) {
            this.resolver = resolver;
            this.appInfo = appInfo;
            this.payload = payload;
            this.callback = callback;
        }

        @Override
        public void run()  {
            // The checks run in order: unsupported symbology first, then local content, and only
            // then a network request, so payloads with local content never reach the server.
            if (!ResolverUtils.isSupportedSymbology(payload)) {
                callback.onError(payload, ResolveError.Error_Unsupported_Symbology);
            } else if (ResolverUtils.hasLocalContent(payload)) {
                ResolvedContent content = ResolverUtils.getLocalContent(payload);
                if (content != null) {
                    callback.onPayloadResolved(content);
                } else {
                    callback.onError(payload, ResolveError.Error_Invalid_Response);
                }
            } else {
                // Network lookups only go to an https base URI. Any other scheme fails with
                // Error_Unsupported_Resolver and nothing is sent.
                if (resolver.isSecure()) {
                    try {
                        JSONObject requestJson = appInfo.buildInfoJson(false, null);
                        ApiResponse response = resolver.requestContent(payload, requestJson);
                        if ( HttpResponse.isSuccessCode(response.getStatusCode())) {
                            callback.onPayloadResolved((ResolvedContent)response.getBody());
                        } else {
                            ResolveError error = toResolveError(response);
                            callback.onError(payload, error);
                        }
                    } catch (ResolvedContentException ex) {
                        callback.onError(payload, ResolveError.Error_Invalid_Response);
                    } catch (Exception ex) {
                        callback.onError(payload, ResolveError.Error_Network);
                    }
                } else {
                    callback.onError(payload, ResolveError.Error_Unsupported_Resolver);
                }
            }
        }
    }
}

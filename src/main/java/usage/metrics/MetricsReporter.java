/*
 * Keeps scan counts and sends them as a JSON report to a tracking service chosen from a fixed
 * endpoint table, once more than 24 hours have passed since the last successful send. configure
 * picks the endpoint and queues a check on the executor. That check restores stored counts, gets
 * an access token through TokenClient and posts the report through RecordUploader, clearing counts
 * only after a successful post. recordPayloads adds counts on the same executor, and only after
 * the restore has run.
 */
package usage.metrics;

import android.util.Log;

import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SdkSessionView;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;

import codec.StringDecoder;
import reader.BackgroundExecutor;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricsReporter {
    final boolean enabled = false;

    private final AppInfo appInfo;
    private final ExecutorService executor;
    UsageTracker usageTracker;

    // Set once the stored usage data has been loaded
    private volatile boolean initialized = false;

    private static MetricsReporter instance;
    private volatile boolean includeUsage = false;

    /**
     * Null until configure finds a matching endpoint, and sendReport returns early while it is
     * null.
     */
    ResolverEndpoint endpoint;
    private String resolverUser;

    MetricsReporter() {
        this(new AppInfo(SdkInitProvider.getAppContext()),
                BackgroundExecutor.getInstance().getExecutor(),
                new UsageTracker());
    }

    public static MetricsReporter getInstance() {
        if (instance == null) {
            instance = new MetricsReporter();
        }
        return instance;
    }

    private void scheduleReport() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                checkAndReport();
            }
        });
    }

    /**
     * A reset time of zero means nothing was restored and no reset has happened, so a report is
     * due at once. The window is 24*60*60*1000 = 86,400,000 ms, which fits in an int. For example,
     * a reset 25 hours ago gives 90,000,000 > 86,400,000, so a report is due.
     */
    private boolean isReportDue() {
        long resetTime = usageTracker.getLastResetTime();

        if (resetTime == 0) {
            return true;
        }
        // Check if reset time is more than 24 hours ago
        return (System.currentTimeMillis() - resetTime) > (24 * 60 * 60 * 1000);
    }

    void checkAndReport() {
        if (!initialized) {
            // Stored usage data is loaded on the executor before first use
            usageTracker.restore();
            // This is set only after restore has finished. Record tasks that see it true then add
            // to the loaded map, which load would otherwise have replaced.
            initialized = true;
        }

        if (isReportDue()) {
            sendReport();
        }
    }

    /**
     * Builds the report, then asks the endpoint's token URL for a token, passing the clientId run
     * through StringDecoder.decode as the secret. It then posts to the track URL tagged with the
     * report id. A null token, a failed post or an IOException leaves the counts and the reset
     * time unchanged, so the next check resends the accumulated counts.
     */
    void sendReport() {
        if (endpoint == null) {
            return;
        }

        final MetricsReport report = buildReport();

        try {
            TokenClient tokenClient = createTokenClient(endpoint.tokenUrl);
            AccessToken accessToken = tokenClient.requestToken("YOUR_CLIENT_ID", StringDecoder.decode(endpoint.clientId));

            if (accessToken != null) {
                RecordUploader recordUploader = createRecordUploader(endpoint.trackUrl);
                if (recordUploader.postRecord(accessToken, report.json, report.reportId)) {
                    usageTracker.reset();
                }
            }
        } catch (IOException e) {
            Log.e("MetricsTNG", "Metrics: Failure during reporting", e);
            e.printStackTrace();
        }
    }

    /**
     * Takes the license key as the resolver user and picks the first endpoint whose track address
     * starts with the license token. If nothing matches, the endpoint stays null. Because
     * address() applies the server override, with the override set every address begins with the
     * same server, so list order decides the match. Each call queues another check.
     */
    public void configure(SdkSession session) {
        SdkSessionView ssv = new SdkSessionView(session);

        resolverUser = ssv.getLicenseKey();

        endpoint = null;
        for (ResolverEndpoint e : ENDPOINTS) {
            if (address(e.trackUrl).startsWith(ssv.getLicenseToken())) {
                endpoint = e;
                break;
            }
        }

        scheduleReport();
    }

    MetricsReporter(AppInfo appInfo,
                    ExecutorService executor,
                    UsageTracker usageTracker) {
        this.appInfo = appInfo;
        this.executor = executor;
        this.usageTracker = usageTracker;
    }

    /**
     * Both clients get URLs passed through address(), so the override reaches token and track
     * requests alike.
     */
    RecordUploader createRecordUploader(String trackUrl) {
        return new RecordUploader(address(trackUrl));
    }

    public void setIncludeUsage(boolean include) {
        includeUsage = include;
    }

    /**
     * Until the first check has restored the stored counts, the task submits itself again instead
     * of recording. Counts are saved only when at least one payload was counted.
     */
    public void recordPayloads(final List<Payload> payloads) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (initialized) {
                    if (usageTracker.recordAll(payloads)) {
                        usageTracker.persist();
                    }
                } else {
                    // Not loaded yet; queue the payloads again
                    recordPayloads(payloads);
                }

            }
        });
    }

    /**
     * The id is generated first, written into the body and returned alongside it, so the upload
     * can send the same value as customkeyidentifier. The license, app and device sections are
     * always present. usageData appears only when includeUsage is set, and it stays an empty
     * object when there are no per-type counts.
     */
    MetricsReport buildReport() {
        JSONObject data = new JSONObject();
        String id = null;
        try {
            id = UUID.randomUUID().toString();

            data.put("schemaVersion", "1.0.1");
            data.put("reportId", id);
            data.put("reportTimestamp", formatTimestamp(System.currentTimeMillis()));

            JSONObject licenseData = usageTracker.buildLicenseJson();
            JSONObject appData = appInfo.buildAppJson(resolverUser);
            JSONObject deviceData = appInfo.buildOsJson();

            data.put("licenseData", licenseData);
            data.put("app", appData);
            data.put("device", deviceData);

            if (includeUsage) {
                JSONObject usageData = new JSONObject();

                JSONObject scans = usageTracker.buildUsageJson();
                if (scans.length() != 0) {
                    usageData.put("scans", scans);
                }

                data.put("usageData", usageData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new MetricsReport(data, id);
    }

    /**
     * Formats in GMT to whole seconds with a literal Z and US locale digits, so milliseconds are
     * dropped. A new formatter is created on each call.
     */
    static String formatTimestamp(long timeInMillis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(timeInMillis);
    }

    TokenClient createTokenClient(String tokenUrl) {
        return new TokenClient(address(tokenUrl));
    }

    /**
     * The setting talbemex.metrics.server (a base URL such as https://127.0.0.1:8443/) puts that
     * server in place of the one a fixed address names, keeping its path; unset, the address stays.
     */
    static String address(String url) {
        String server = System.getProperty("talbemex.metrics.server");
        return server == null ? url : server + url.substring(url.indexOf('/', "https://".length()) + 1);
    }

    enum Environment {
        Live, Labs, Dev, Test
    }

    static class ResolverEndpoint {
        Environment environment;
        String trackUrl;
        String tokenUrl;
        String clientId;

        ResolverEndpoint(Environment environment, String trackUrl, String tokenUrl, String clientId) {
            this.environment = environment;
            this.trackUrl = trackUrl;
            this.tokenUrl = tokenUrl;
            this.clientId = clientId;
        }
    }

    static class MetricsReport {
        JSONObject json;
        String reportId;

        MetricsReport(JSONObject json, String reportId) {
            this.json = json;
            this.reportId = reportId;
        }
    }

    /**
     * configure searches these entries in order. Labs and Test share the same token URL and the
     * same client value.
     */
    static final List<ResolverEndpoint> ENDPOINTS = Arrays.asList(
            new ResolverEndpoint(Environment.Live,
                    "https://resolver.example/api/v2/Track",
                    "https://signin.example/core/connect/token",
                    "LG0YeghMF3IPdzlKG0ZO"),

            new ResolverEndpoint(Environment.Labs,
                    "https://labs-resolver.example/api/v2/Track",
                    "https://signin-test.example/core/connect/token",
                    "EHceWhNPGDAfSBRqNF1O"),

            new ResolverEndpoint(Environment.Dev,
                    "https://dev-resolver.example/api/v2/Track",
                    "https://signin-dev.example/core/connect/token",
                    "LBIjRE9AGw"),

            new ResolverEndpoint(Environment.Test,
                    "https://test-resolver.example/api/v2/Track",
                    "https://signin-test.example/core/connect/token",
                    "EHceWhNPGDAfSBRqNF1O")

    );
}

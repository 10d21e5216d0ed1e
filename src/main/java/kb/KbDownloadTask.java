/*
 * Fetches the knowledge base JSON with an HTTP GET from CharacteristicsSource.getKbUrl(), passes
 * it to KbStorage.saveIfValid, and reports through the KbManager callback: onDownloaded with the
 * text when saving succeeded, onError otherwise. As a Runnable, run() does all of this on
 * whichever thread executes it.
 */
package kb;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import characteristics.CharacteristicsSource;

import session.KbManager;

public class KbDownloadTask implements Runnable {
    private final KbManager.DownloadCallback callback;
    /**
     * Per-instance lock, so it serializes download calls only on the same task object.
     */
    private final Object lock = new Object();


    public KbDownloadTask( KbManager.DownloadCallback callback) {
        this.callback = callback;
    }


    /**
     * Returns null on any failure, such as a bad URL, a connection error, an error response that
     * makes getInputStream throw, or a read error, because every exception is swallowed. readLine
     * drops line breaks, so the lines are joined with no separator.
     */
    private String download( String urlString ){
        String json = null;

        synchronized( lock ) {
            String line;
            StringBuilder content = new StringBuilder();

            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));

                while ((line = bufferedReader.readLine()) != null) {
                    content.append(line);
                }

                bufferedReader.close();
                json = content.toString();

            } catch (Exception ignore) {

            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }

        return json;
    }

    @Override
    public void run() {
        Log.i( "KBDownload", "Camera: Starting a KB download" );
        String config = download( CharacteristicsSource.getKbUrl());

        // A null config from a failed download is passed on as well, and the result of saveIfValid
        // alone decides which callback runs.
        boolean success = KbStorage.saveIfValid(config);

        if( success ) {
            Log.i( "KBDownload", "Camera: Valid KB downloaded & saved" );
            if (callback != null) {
                // Exceptions thrown by the callback are logged and not propagated, so they never
                // escape run().
                try {
                    callback.onDownloaded( config );
                }
                catch( Exception ex ){
                    Log.e( "KBDownload",
                            "Camera: Caught exception while delivering KBDownload callback.", ex );
                }
            }
        } else {
            Log.i( "KBDownload", "Camera: Error downloading or parsing KB. File not saved." );
            if (callback != null) {
                try {
                    callback.onError();
                }
                catch( Exception ex ){
                    Log.e( "KBDownload",
                            "Camera: Caught exception while delivering KBDownload callback.", ex );
                }
            }
        }
    }
}

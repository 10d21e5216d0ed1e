/*
 * Plays the video result screen under Robolectric. It is reached either from a QR code scanned
 * against a LabelServer or by opening the screen directly with a responseStr JSON extra or a
 * url_string extra. The WebView page never runs here, so ready finds the screen's WebView and
 * waits for the player HTML to be loaded. It then fires the page's API-ready and player-ready
 * callbacks, with a host.step after each, so the player's follow-up javascript: URL can be read
 * from the shadow. State changes sent through the same bridge then drive playback and the return
 * to the main screen.
 */
package kr.co.cytevik;

import static kr.co.cytevik.Scans.WAIT;
import static kr.co.cytevik.Scans.picture;
import static kr.co.cytevik.Scans.qr;
import static kr.co.cytevik.Scans.scanFromMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.camera.core.FileCamera;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import server.LabelServer;

/**
 * The video payoff (job 10): the served player core runs in a WebView, whose page Robolectric does
 * not run; the tests play its part through the bridge the page calls (API ready, player ready, state
 * changes) and read the calls the player makes into the page.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultYoutubeTest {
    private static final String VIDEO = "M7lc1UVf-VE";

    /**
     * Clears the FileCamera frames property after each test so a value set during one test does
     * not carry into the next.
     */
    @After
    public void stop() {
        System.clearProperty(FileCamera.FRAMES_PROPERTY);
    }

    @Test
    public void aVideoPayoffPlaysItsVideoUnderTheControllerUntilItEnds() throws Exception {
        // The server is given the bundled DATA and a fresh temporary store directory, so scans
        // recorded by earlier runs are not seen.
        LabelServer server = new LabelServer(LabelServer.DATA, Files.createTempDirectory("label-server"));
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // start(0) returns the base URL that AppHost sends its requests to.
        AppHost host = new AppHost(server.start(0));
        scanFromMain(host, picture(qr("https://qr.cytevik.example/v/VIDEO")));
        ResultYoutube screen = host.waitFor(ResultYoutube.class, WAIT);

        // The loadVideo call only appears after the player-ready callback, so the page must be
        // made ready before the loaded URL is checked.
        ShadowWebView page = ready(host, screen);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("new YT.Player("));
        // A plain video is loaded from its start, at 0.0 seconds.
        assertEquals("javascript:loadVideo('" + VIDEO + "',0.0)", page.getLastLoadedUrl());
        // the controller stand-in's play button over the player
        assertTrue(find(screen.getWindow().getDecorView(), Button.class).isShown());

        // A buffering report is answered with playVideo; host.step runs the posted work before the
        // last loaded URL is read.
        bridge(page).sendStateChange("BUFFERING");
        host.step();
        assertEquals("javascript:playVideo()", page.getLastLoadedUrl());

        // The ENDED state closes the screen and leads back to MainActivity.
        bridge(page).sendStateChange("ENDED");
        host.waitFor(MainActivity.class, WAIT);
        server.stop();
    }

    @Test
    public void aListPayoffCuesItsPlaylistOrElseItsVideoAndAUrlStringItsVideo() throws Exception {
        AppHost host = new AppHost(null);
        // A list payoff that names a list puts playlist player parameters into the page and calls
        // playVideo rather than loadVideo.
        Activity screen = host.open(new Intent(host.app, ResultYoutube.class)
                .putExtra("responseStr", "{\"url\": \"" + VIDEO + "\", \"Youtube_type\": \"list\", \"list\": \"PLcytevik01\"}"));
        ShadowWebView page = ready(host, screen);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("\"listType\":\"playlist\",\"list\":\"PLcytevik01\""));
        assertEquals("javascript:playVideo()", page.getLastLoadedUrl());

        // a list payoff naming no list: its video
        screen = host.open(new Intent(host.app, ResultYoutube.class)
                .putExtra("responseStr", "{\"url\": \"" + VIDEO + "\", \"Youtube_type\": \"list\", \"list\": \"\"}"));
        // With an empty list the screen falls back to loading the video by its id.
        page = ready(host, screen);
        assertEquals("javascript:loadVideo('" + VIDEO + "',0.0)", page.getLastLoadedUrl());

        // A url_string extra is taken as the video id itself, and the page carries no list
        // parameter.
        screen = host.open(new Intent(host.app, ResultYoutube.class).putExtra("url_string", "dQw4w9WgXcQ"));
        page = ready(host, screen);
        assertFalse(page.getLastLoadDataWithBaseURL().data.contains("\"list\""));
        assertEquals("javascript:loadVideo('dQw4w9WgXcQ',0.0)", page.getLastLoadedUrl());
    }

    @Test
    public void aPayoffWithNoVideoClosesTheScreen() {
        AppHost host = new AppHost(null);
        // An empty url finishes the screen at creation, without loading any player.
        Activity screen = host.open(new Intent(host.app, ResultYoutube.class).putExtra("responseStr", "{\"url\": \"\"}"));
        assertTrue(screen.isFinishing());
        // The literal text "null" in url_string is treated as no video and also finishes the
        // screen.
        screen = host.open(new Intent(host.app, ResultYoutube.class).putExtra("url_string", "null"));
        assertTrue(screen.isFinishing());
    }

    /** The page as the player core loads it, its API and player ready as the page would report them. */
    private static ShadowWebView ready(AppHost host, Activity screen) {
        // Takes the first WebView in a depth-first walk of the window's views.
        WebView view = find(screen.getWindow().getDecorView(), WebView.class);
        ShadowWebView page = shadowOf(view);
        // The bridge calls are made only once the page HTML has been loaded, in the order the page
        // itself would report them.
        host.waitUntil(() -> page.getLastLoadDataWithBaseURL() != null, WAIT);
        bridge(page).sendYouTubeIFrameAPIReady();
        host.step();
        bridge(page).sendReady();
        host.step();
        return page;
    }

    private static YouTubePlayerBridge bridge(ShadowWebView page) {
        // The bridge is the JavaScript interface the player registered on the WebView under the
        // name "YouTubePlayerBridge".
        return (YouTubePlayerBridge) page.getJavascriptInterface("YouTubePlayerBridge");
    }

    /**
     * Pre-order depth-first search: the root view is checked first, then each child subtree in
     * order. It returns the first match, or null when no view matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        // The instanceof check in the loop condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}

/*
 * Checks the promotion banner against a LabelServer whose configuration EditedServer can change
 * per test. The genuine AHC result screen shows the stored banner. Its tap either opens the link
 * in the browser and returns to the main screen or, with open_type "1", opens the promotion page.
 * Each picture is told apart by the colour of its top-left pixel. Usage logs are read back from
 * the server's time_check.jsonl. The nested Gallery provider records what the promotion page
 * saves.
 */
package kr.co.cytevik;

import static kr.co.cytevik.Scans.WAIT;
import static kr.co.cytevik.Scans.aztec;
import static kr.co.cytevik.Scans.mainScreen;
import static kr.co.cytevik.Scans.pastTheLicence;
import static kr.co.cytevik.Scans.picture;
import static kr.co.cytevik.Scans.pressScan;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.core.FileCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import kr.co.cytevik.ahc.ResultOk2Activity;
import kr.co.cytevik.ahc.WeChat01ViewController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import server.LabelServer;

/**
 * The promotion banner (job 11): the banner Splash stores, shown on the AHC genuine result; its tap
 * opens the link or the promotion page, which shows the page banner and saves it to the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionBannerTest {
    // the colours of the stand-in's www/img/banner.png and banner_page.png
    private static final int BANNER = 0xff1e6fd9;
    /**
     * Both colours are compared with getPixel and getRGB, which return ARGB ints, so the alpha
     * byte ff is part of each value.
     */
    private static final int PAGE_BANNER = 0xfff2a900;

    /**
     * Set by each test before it starts the server; stop() checks for null in case a test fails
     * before creating it.
     */
    private LabelServer server;

    /**
     * Runs before every test, so each launch finds camera and fine location already granted.
     */
    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stop() {
        // A system property outlives the test, so any frames picture a scan helper set is cleared
        // here before the next test.
        System.clearProperty(FileCamera.FRAMES_PROPERTY);
        if (server != null) server.stop();
    }

    @Test
    public void theStoredBannerShowsOnTheGenuineResultAndItsTapOpensItsLink() throws Exception {
        server = new LabelServer(LabelServer.DATA, Files.createTempDirectory("label-server"));
        AppHost host = new AppHost(server.start(0));
        ResultOk2Activity screen = genuine(host);
        ImageButton banner = shownBanner(host, screen, BANNER);
        // With a banner shown, the logo is hidden but keeps its space (INVISIBLE), while the video
        // is taken out of the layout (GONE).
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.imgLogo).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.screenVideoView).getVisibility());

        banner.performClick();
        // Lets the queued browser start and the return to MainActivity run before they are
        // checked.
        host.step();
        // host.external collects intents sent outside the app, and the last one is the browser's.
        assertEquals("https://event.cytevik.example/en/", host.external.get(host.external.size() - 1).getDataString());
        assertTrue(host.top() instanceof MainActivity);
        JSONObject log = logged(host, "Promotion");
        // The log ties the tap to the scan through the result screen's request_id.
        assertEquals(screen.getIntent().getStringExtra("request_id"), log.getString("uid"));
        assertEquals("3", log.getString("result"));
    }

    @Test
    public void withOpenTypeOneTheBannerOpensThePromotionPageWhichSavesItsBanner() throws Exception {
        // Only the English banner's open_type changes, which sends the tap to the promotion page
        // instead of the link.
        server = EditedServer.with(config -> config.getJSONObject("banner_info").getJSONObject("en").put("open_type", "1"));
        AppHost host = new AppHost(server.start(0));
        // "media" is the MediaStore authority, so the page's save reaches gallery.rows and
        // gallery.files instead of a real store.
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, "media");
        ResultOk2Activity result = genuine(host);
        shownBanner(host, result, BANNER).performClick();
        WeChat01ViewController page = host.waitFor(WeChat01ViewController.class, WAIT);
        String requestId = result.getIntent().getStringExtra("request_id");
        assertEquals(requestId, page.getIntent().getStringExtra("request_id"));
        // The page receives the same request_id, and the banner tap is logged under it as
        // "Promotion".
        assertEquals(requestId, logged(host, "Promotion").getString("uid"));
        assertEquals("Tap the event banner to take part.", ((TextView) page.findViewById(R.id.bannerViewInfo1)).getText().toString());
        assertEquals("The banner image is saved to your gallery.", ((TextView) page.findViewById(R.id.bannerViewInfo2)).getText().toString());
        ImageView shown = page.findViewById(R.id.bannerViewbanner);
        assertEquals(PAGE_BANNER, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0));

        // the user lets it save into the gallery
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // The page asks only for write access to storage. Robolectric records the request without
        // a dialog, so the test grants it and calls onRequestPermissionsResult itself.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Waits until a path has been passed to the media scanner before looking at the gallery.
        host.waitUntil(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty(), WAIT);
        assertEquals(1, gallery.rows.size());
        ContentValues saved = gallery.rows.get(0);
        assertEquals(ShadowMediaScannerConnection.getSavedPaths().iterator().next(), saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // Gallery.update merges with putAll, so this is the last IS_PENDING value written, whether
        // from the insert or a later update.
        assertEquals(0, (int) saved.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        // The bytes written through openFile decode as a 48-pixel-wide picture in the page
        // banner's colour.
        BufferedImage image = ImageIO.read(gallery.files.get(0));
        assertEquals(48, image.getWidth());
        assertEquals(PAGE_BANNER, image.getRGB(0, 0));

        // Tapping the page's banner opens the same link and logs "Promotion1" under the same
        // request_id.
        shown.performClick();
        host.step();
        assertEquals("https://event.cytevik.example/en/", host.external.get(host.external.size() - 1).getDataString());
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(requestId, logged(host, "Promotion1").getString("uid"));
    }

    @Test
    public void bannersNotStoredYetAreFetchedFromTheServerAndStored() throws Exception {
        server = EditedServer.with(config -> config.getJSONObject("banner_info").getJSONObject("en").put("open_type", "1"));
        AppHost host = new AppHost(server.start(0));
        // Granted up front, so the page's save does not stop at a permission request.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mainScreen(host);
        File stored = new File(host.app.getFilesDir(), "en_1.png"), pageStored = new File(host.app.getFilesDir(), "en_1_page.png");
        // Both downloads from startup are awaited and then deleted, so what follows shows them
        // being fetched again on demand.
        host.waitUntil(() -> stored.exists() && pageStored.exists(), WAIT);
        stored.delete();
        pageStored.delete();

        ResultOk2Activity result = genuine(host);
        shownBanner(host, result, BANNER).performClick();
        // en_1.png reappears once the app has fetched it again.
        host.waitUntil(stored::exists, WAIT);
        WeChat01ViewController page = host.waitFor(WeChat01ViewController.class, WAIT);
        host.waitUntil(pageStored::exists, WAIT);
        ImageView shown = page.findViewById(R.id.bannerViewbanner);
        // The page's image is set only after its own fetch, so the drawable is awaited instead of
        // being read at once.
        host.waitUntil(() -> shown.getDrawable() != null, WAIT);
        assertEquals(PAGE_BANNER, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void withNoBannerForTheLanguageTheResultPlaysItsVideo() throws Exception {
        // Removing the "en" entry leaves no banner for the app language, so the screen falls back
        // to its logo and video.
        server = EditedServer.with(config -> config.getJSONObject("banner_info").remove("en"));
        AppHost host = new AppHost(server.start(0));
        ResultOk2Activity screen = genuine(host);
        assertFalse(screen.findViewById(R.id.btnBanner).isShown());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgLogo).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.screenVideoView).getVisibility());
    }

    /** The result screen's banner, once shown, with the served picture's colour. */
    private static ImageButton shownBanner(AppHost host, ResultOk2Activity screen, int colour) {
        ImageButton banner = screen.findViewById(R.id.btnBanner);
        // isShown is true only when the button and every ancestor are visible and attached, so
        // this waits for the banner to load.
        host.waitUntil(banner::isShown, WAIT);
        assertTrue(banner.isEnabled());
        // The colour check confirms it is the served picture and not a placeholder.
        assertEquals(colour, ((BitmapDrawable) banner.getDrawable()).getBitmap().getPixel(0, 0));
        return banner;
    }

    /** From the main screen, the AHC genuine label scanned: its result screen. */
    private static ResultOk2Activity genuine(AppHost host) throws Exception {
        mainScreen(host);
        // The same mark is both encoded in the picture and given to pastTheLicence, so the licence
        // step passes for this label.
        String mark = "GC41.KE.WOM1.v3.FC0000000001";
        // Set before pressing scan, so the callback is in place when the scan screen opens.
        host.created = screen -> pastTheLicence(screen, mark);
        pressScan(host, picture(aztec(mark)));
        return host.waitFor(ResultOk2Activity.class, WAIT);
    }

    /** The usage log the stand-in was sent for the event, once sent. */
    private JSONObject logged(AppHost host, String event) throws Exception {
        // A one-element array lets the lambda hand out its find, because locals it captures must
        // be effectively final.
        JSONObject[] found = new JSONObject[1];
        host.waitUntil(() -> {
            try {
                File file = server.store().resolve("time_check.jsonl").toFile();
                // A missing file counts as empty, so the wait simply tries again. Each pass keeps
                // the last matching line, which is the newest.
                for (String line : file.exists() ? Files.readAllLines(file.toPath()) : List.<String>of()) {
                    JSONObject log = new JSONObject(line);
                    if (event.equals(log.optString("regType"))) found[0] = log;
                }
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so read or parse failures are
                // rethrown as an AssertionError and fail the test.
                throw new AssertionError(e);
            }
            return found[0] != null;
        }, WAIT);
        return found[0];
    }

    /** The device's media store, as far as saving a picture goes: a row inserted, its file written through a descriptor. */
    public static class Gallery extends ContentProvider {
        /**
         * rows and files share an index: the n-th insert owns element n-1 of each and gets a URI
         * ending in id n.
         */
        final List<ContentValues> rows = new ArrayList<>();
        final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            try {
                rows.add(new ContentValues(values));
                files.add(File.createTempFile("gallery", ".png"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // The id is the new row count, counted from one. For the first insert it is 1, which
            // openFile and update turn back into index 0.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns a mode such as "w" into descriptor flags. An id that was never
            // inserted throws IndexOutOfBoundsException.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // putAll overwrites the inserted keys with any new values, and the method reports one
            // row changed.
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

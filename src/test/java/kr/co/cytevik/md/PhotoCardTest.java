package kr.co.cytevik.md;

import static kr.co.cytevik.Scans.scanMark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import kr.co.cytevik.AppHost;
import kr.co.cytevik.R;
import kr.co.cytevik.ResultYoutube;
import kr.co.cytevik.WebViewActivity;
import kr.co.cytevik.util.CommonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LabelServer;

/**
 * The photo card and its prize and the payoff web page: a Photo1/Photo2 payoff
 * as the scanner opens it, against the label server stand-in, which also serves the card images.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCardTest {
    private static final long WAIT = 20000;
    // labels.json: 1193049 (0x123459) a Photo1 card linking a page, 1193050 (0x12345A) a Photo2 card linking a video
    private static final String RED_CARD = "GC41.KE.WOM1.v5.123459";
    private static final String BLUE_CARD = "GC41.KE.WOM1.v5.12345A";
    // the colours of the stand-in's www/img card_red.png, card_blue.png and card_back.png
    private static final int RED = 0xffd62828, BLUE = 0xff1d4ed8, BACK = 0xff5b5b5b;

    private LabelServer server;
    private AppHost host;

    @Before
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        server = new LabelServer(LabelServer.DATA, Files.createTempDirectory("label-server"));
        String url = server.start(0);
        System.setProperty("photo.images", url + "img/");
        host = new AppHost(url);
    }

    @After
    public void stop() {
        System.clearProperty("camera.frames");
        System.clearProperty("photo.images");
        server.stop();
    }

    @Test
    public void aPhotoCardFlipsIsAppliedForItsPrizeAndIsShownFromTheHistory() throws Exception {
        scanMark(host, BLUE_CARD);
        Photo1 card = host.waitFor(Photo1.class, WAIT);
        assertEquals("CY-300-000002", text(card, R.id.lblSerial));
        assertEquals("T-BLUE", text(card, R.id.lblOwner));
        assertEquals(host.app.getString(R.string.lblAppled1_photo2), text(card, R.id.lblAppled1));
        ImageView front = card.findViewById(R.id.imgChar_name), back = card.findViewById(R.id.imgBack);
        assertEquals(BLUE, colour(front));
        assertEquals(BACK, colour(back));

        // the card turns over to its back, and again to its front
        card.findViewById(R.id.cardView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(180f, front.getRotationY(), 0f);
        assertEquals(0f, front.getAlpha(), 0f);
        assertEquals(0f, back.getRotationY(), 0f);
        assertEquals(1f, back.getAlpha(), 0f);
        card.findViewById(R.id.cardView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(0f, front.getRotationY(), 0f);
        assertEquals(1f, front.getAlpha(), 0f);
        assertEquals(0f, back.getAlpha(), 0f);

        // the server asked first answers the application, then the history, with an error: each asked again of the next
        firstServerMoved();
        host.tap(host.app.getString(R.string.btn_apply));
        ApplyView prize = host.waitFor(ApplyView.class, WAIT);
        assertEquals(R.drawable.prize0, shadowOf(((ImageView) prize.findViewById(R.id.imgPrize)).getDrawable()).getCreatedFromResId());
        List<String> applications = Files.readAllLines(server.store().resolve("applications.jsonl"));
        assertEquals(1, applications.size());
        JSONObject application = new JSONObject(applications.get(0));
        assertEquals("1193050", application.getString("uid"));
        assertEquals(CommonUtil.getUUID(host.app), application.getString("unique_id"));

        firstServerMoved();
        host.tap(host.app.getString(R.string.applied_confirm_prize0));
        ApplyHistory history = host.waitFor(ApplyHistory.class, WAIT);
        assertTrue(prize.isDestroyed());
        View row = row(history, 0);
        assertEquals("T-BLUE", text(row, R.id.txtName));
        assertEquals("CY-300-000002", text(row, R.id.txtSerial));
        assertEquals(BLUE, colour(row.findViewById(R.id.imgItem)));

        row.performClick();
        Photo1_Complete complete = host.waitFor(Photo1_Complete.class, WAIT);
        assertEquals("CY-300-000002", text(complete, R.id.lblSerial));
        assertEquals("T-BLUE", text(complete, R.id.lblOwner));
        assertEquals(BLUE, colour(complete.findViewById(R.id.imgChar_name)));
        assertEquals(BACK, colour(complete.findViewById(R.id.imgBack)));
        complete.findViewById(R.id.cardView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(1f, ((View) complete.findViewById(R.id.imgBack)).getAlpha(), 0f);

        // this card's contents are a video
        host.tap(host.app.getString(R.string.btn_contents));
        ResultYoutube video = host.waitFor(ResultYoutube.class, WAIT);
        assertEquals("M7lc1UVf-VE", new JSONObject(video.getIntent().getStringExtra("responseStr")).getString("url"));
    }

    @Test
    public void anEmptyHistoryThenASecondApplicationIsRefusedAndTheCardShowsTaken() throws Exception {
        scanMark(host, RED_CARD);
        Photo1 card = host.waitFor(Photo1.class, WAIT);
        // a Photo1 card names its owner
        assertEquals("Red Card", text(card, R.id.lblOwner));
        assertEquals(host.app.getString(R.string.lblAppled1_photo1), text(card, R.id.lblAppled1));
        assertEquals(View.GONE, card.findViewById(R.id.infomation1).getVisibility());

        // the history before any application: the server's answer lists nothing
        boolean[] answered = new boolean[1];
        host.created = screen -> {
            if (screen instanceof ApplyHistory) {
                ((RecyclerView) screen.findViewById(R.id.apply_list)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        answered[0] = true;
                    }
                });
            }
        };
        card.findViewById(R.id.btnHistory).performClick();
        ApplyHistory history = host.waitFor(ApplyHistory.class, WAIT);
        host.waitUntil(() -> answered[0], WAIT);
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.apply_list)).getAdapter().getItemCount());
        history.findViewById(R.id.btnBack).performClick();
        host.waitFor(Photo1.class, WAIT);

        host.tap(host.app.getString(R.string.btn_apply));
        host.waitFor(ApplyView.class, WAIT).onBackPressed();
        host.waitFor(Photo1.class, WAIT);
        // the card is applied for already: the answer is not Y and the card shows taken
        host.tap(host.app.getString(R.string.btn_apply));
        host.waitUntil(() -> card.findViewById(R.id.infomation).getVisibility() == View.GONE, WAIT);
        assertTaken(card);
        assertEquals(1, Files.readAllLines(server.store().resolve("applications.jsonl")).size());

        // another device scanning the card: taken at once
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        scanMark(host, RED_CARD);
        Photo1 other = host.waitFor(Photo1.class, WAIT);
        assertTaken(other);
    }

    @Test
    public void thePayoffPageOpensInTheWebViewAndOtherSchemesGoToTheirApp() throws Exception {
        scanMark(host, RED_CARD);
        Photo1 card = host.waitFor(Photo1.class, WAIT);
        host.tap(host.app.getString(R.string.btn_contents));
        WebView page = page("https://www.cytevik.example/card/red");

        // a web link stays in the page; a link of another scheme goes to the app that handles it
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.cytevik.example/card/red/story");
        assertEquals("https://www.cytevik.example/card/red/story", shadowOf(page).getLastLoadedUrl());
        assertTrue(host.external.isEmpty());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=kr.co.cytevik.card");
        host.step();
        assertEquals("https://www.cytevik.example/card/red/story", shadowOf(page).getLastLoadedUrl());
        assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
        assertEquals("market://details?id=kr.co.cytevik.card", host.external.get(0).getDataString());

        // the applied card's page, from the history
        host.top().onBackPressed();
        host.waitFor(Photo1.class, WAIT);
        host.tap(host.app.getString(R.string.btn_apply));
        host.waitFor(ApplyView.class, WAIT);
        host.tap(host.app.getString(R.string.applied_confirm_prize0));
        row(host.waitFor(ApplyHistory.class, WAIT), 0).performClick();
        host.waitFor(Photo1_Complete.class, WAIT);
        host.tap(host.app.getString(R.string.btn_contents));
        page("https://www.cytevik.example/card/red");
    }

    /** The server the app asks next has moved: it answers 404; the stand-in follows it in the app's list. */
    private static void firstServerMoved() {
        CommonUtil.ServerList.add(CommonUtil.serverIndex, System.getProperty(AppHost.SERVER_SETTING) + "moved/");
    }

    private static void assertTaken(Photo1 card) {
        assertEquals(View.GONE, card.findViewById(R.id.infomation).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.infomation1).getVisibility());
        assertNotNull(((View) card.findViewById(R.id.imgChar_name)).getForeground());
        assertNotNull(((View) card.findViewById(R.id.imgBack)).getForeground());
    }

    /** The web page screen on top, once it has loaded the url. */
    private WebView page(String url) {
        WebView page = host.waitFor(WebViewActivity.class, WAIT).findViewById(R.id.webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        return page;
    }

    /** A row of the history list, once shown. */
    private View row(ApplyHistory history, int position) {
        RecyclerView list = history.findViewById(R.id.apply_list);
        host.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, WAIT);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The colour of the picture the view shows, once Glide has loaded one. */
    private int colour(ImageView view) {
        host.waitUntil(() -> view.getDrawable() != null, WAIT);
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

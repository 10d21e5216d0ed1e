/*
 * Exercises the main screen through AppHost and a LabelServer: a chosen language is stored and
 * shown on the screen that replaces the current one, the terms, privacy and Kineff links open view
 * intents for other apps, and a scan blocked by a prevent_action rule shows its popup or follows
 * its url or activity. startedMain launches the app and accepts the consent screen first; choose
 * and sheet read the language sheet by walking the shown dialog's text views.
 */
package kr.co.cytevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.co.cytevik.util.CommonUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.LabelServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * With camera and location granted up front, a launch does not stop for permission requests,
     * so startedMain can wait straight for the consent screen.
     */
    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void chosenLanguageIsSavedAndShownAfterTheAppRestarts() throws Exception {
        LabelServer server = new LabelServer(LabelServer.DATA, Files.createTempDirectory("label-server"));
        AppHost host = new AppHost(server.start(0));
        MainActivity main = startedMain(host);
        assertEquals("Please scan the genuine-product label", title(main));
        assertEquals("US", ((TextView) main.findViewById(R.id.btnLang)).getText().toString());
        // The terms text is 10 scaled pixels: scaledDensity times 10, within 0.01 for float
        // rounding; at a scaledDensity of 2 that is 20 pixels.
        assertEquals(10 * main.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) main.findViewById(R.id.btnTerms)).getTextSize(), 0.01);

        main = choose(host, main, "US", List.of("KR (한국어)", "CN (中文简体)"), "CN (中文简体)");
        // The same choice shows up as three codes: "sc" in preferences, "zh-CN" as the app locale
        // and "CN" on the button.
        assertEquals("sc", CommonUtil.getPreferences(main, "locale"));
        assertEquals("zh-CN", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals("CN", ((TextView) main.findViewById(R.id.btnLang)).getText().toString());
        assertEquals("请扫描产品的正品标签", title(main));

        main = choose(host, main, "CN", List.of("KR (한국어)", "US (English)"), "KR (한국어)");
        assertEquals("ko", CommonUtil.getPreferences(main, "locale"));
        assertEquals("KR", ((TextView) main.findViewById(R.id.btnLang)).getText().toString());
        assertEquals("제품의 정품 라벨을 스캔해 주세요", title(main));
        // Only the sheet is checked here: the current language is left out of it, and no choice is
        // made.
        host.tap("KR");
        assertEquals(List.of("CN (中文简体)", "US (English)", main.getString(R.string.btnPicCancel)), sheet());
        server.stop();
    }

    @Test
    public void linksOpenTheirPagesAndScanShowsThePopupRule() throws Exception {
        // The edit sets an English terms address and a blocking moveToScan rule whose popup has
        // one button with a url and one that starts the scan screen.
        LabelServer server = EditedServer.with(config -> {
            config.getJSONObject("main_banner_info").getJSONObject("en").put("terms_url", "https://cytevik.example/en/terms.html");
            config.getJSONObject("prevent_action").put("en", new JSONObject().put("moveToScan", new JSONObject()
                    .put("flag", false).put("act", "popup").put("popup_info", new JSONObject()
                            .put("title", "Scanning paused").put("body", "Read the notice first.")
                            .put("p_action_title", "Notice").put("p_action_type", "url")
                            .put("p_action_target", "https://cytevik.example/en/notice.html")
                            .put("c_action_title", "Scan").put("c_action_type", "Activity")
                            .put("c_action_target", ScanViewXActivity.class.getName()))));
        });
        AppHost host = new AppHost(server.start(0));
        MainActivity main = startedMain(host);
        host.tap(host.app.getString(R.string.btn_terms));
        assertEquals("https://cytevik.example/en/terms.html", lastPage(host));
        host.tap(host.app.getString(R.string.btn_privacy));
        assertEquals(host.app.getString(R.string.privacy_url), lastPage(host));
        // The Kineff button is clicked directly, and step runs the main-thread work so the started
        // intent reaches host.external.
        main.findViewById(R.id.btnKineff).performClick();
        host.step();
        assertEquals("https://kineff.example/en/", lastPage(host));

        main.findViewById(R.id.btnScan).performClick();
        host.step();
        // With flag false and act popup, the scan button shows the rule's popup instead of the
        // scan screen.
        assertTrue(SplashTest.alertShows());
        assertEquals("Read the notice first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        host.tap("Notice");
        assertEquals("https://cytevik.example/en/notice.html", lastPage(host));
        // Scan is clicked again so the popup shows once more for its second button.
        main.findViewById(R.id.btnScan).performClick();
        host.step();
        host.tap("Scan");
        host.waitFor(ScanViewXActivity.class, 5000);
        server.stop();
    }

    @Test
    public void moveToScanRuleOpensItsUrlOrItsActivity() throws Exception {
        // No server setting, and the activity is built by Robolectric outside the host's stack, so
        // the intents it starts are read back from its shadow rather than followed.
        AppHost host = new AppHost(null);
        // The saved locale matches the en key that the rules below are stored under.
        CommonUtil.savePreferences(host.app, "locale", "en");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CommonUtil.prevent_action = new JSONObject().put("en", new JSONObject().put("moveToScan", new JSONObject()
                .put("flag", false).put("act", "url").put("target", "https://cytevik.example/en/closed.html")));
        main.moveToScanviewActivity();
        assertEquals("https://cytevik.example/en/closed.html", shadowOf(main).getNextStartedActivity().getDataString());

        CommonUtil.prevent_action = new JSONObject().put("en", new JSONObject().put("moveToScan", new JSONObject()
                .put("flag", false).put("act", "Activity").put("target", privacy.class.getName())));
        main.moveToScanviewActivity();
        assertEquals(privacy.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts the app and accepts the consent that stands over the main screen on a first start. */
    static MainActivity startedMain(AppHost host) {
        host.launch();
        // Up to 10 seconds for the launch to reach consent, then 5 for the main screen once it is
        // agreed to.
        host.waitFor(privacy.class, 10000);
        host.tap(host.app.getString(R.string.btn_agree));
        return host.waitFor(MainActivity.class, 5000);
    }

    /** Opens the language sheet, checks that it offers the other languages (then cancel) and picks one. */
    private static MainActivity choose(AppHost host, MainActivity main, String button, List<String> others, String language) {
        host.tap(button);
        List<String> offered = new ArrayList<>(others);
        offered.add(main.getString(R.string.btnPicCancel));
        assertEquals(offered, sheet());
        host.tap(language);
        // Picking a language replaces the main screen, so the wait is for a MainActivity other
        // than the one passed in.
        host.waitUntil(() -> host.top() instanceof MainActivity && host.top() != main, 5000);
        assertNotSame(main, host.top());
        return (MainActivity) host.top();
    }

    /** The texts the shown sheet lists, top first. */
    private static List<String> sheet() {
        List<String> texts = new ArrayList<>();
        // Texts come in view-tree order, which the asserted lists rely on: the languages, then the
        // cancel text.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Only shown text views count, so hidden rows in the sheet do not enter the list.
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.txtMainTitleComment)).getText().toString();
    }

    private static String lastPage(AppHost host) {
        // The newest intent handed to another app must be a view intent; its data string is the
        // page address. An empty external list throws.
        Intent intent = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}

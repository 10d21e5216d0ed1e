/*
 * Follows the permission screens through AppHost: the launch lands on PermissionActivity, which
 * asks for the camera and then location, and each refusal is explained in an alert before consent
 * and the main screen. answer plays the system's permission dialog, and refuseLocationAtScan
 * repeats the location walk that the main screen's scan button starts again.
 */
package kr.co.cytevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.LabelServer;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void walkAsksForCameraThenLocationAndExplainsARefusal() throws Exception {
        LabelServer server = new LabelServer(LabelServer.DATA, Files.createTempDirectory("label-server"));
        AppHost host = new AppHost(server.start(0));
        assertTrue(host.launch() instanceof PermissionActivity);
        // Camera allowed, location denied: the location refusal gets its own explanation.
        answer(host, Manifest.permission.CAMERA, true);
        answer(host, Manifest.permission.ACCESS_FINE_LOCATION, false);
        assertMessage(host, R.string.prompt_location);
        // Declining the explanation still moves on to consent.
        host.tap(host.app.getString(R.string.prompt_no));
        host.waitFor(privacy.class, 10000);
        host.tap(host.app.getString(R.string.btn_agree));
        MainActivity main = host.waitFor(MainActivity.class, 5000);

        // the scan button walks again: location is explained before it is asked for
        refuseLocationAtScan(host, main);
        // Accepting the explanation sends the user to the app's settings page while the main
        // screen stays on top.
        host.tap(host.app.getString(R.string.prompt_ok));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.external.get(host.external.size() - 1).getAction());
        assertTrue(host.top() instanceof MainActivity);

        // location is optional: refused again and no settings wanted, the scan screen opens
        refuseLocationAtScan(host, main);
        host.tap(host.app.getString(R.string.prompt_no));
        host.waitFor(ScanViewXActivity.class, 5000);
        server.stop();
    }

    @Test
    public void aRefusedCameraGoesOnToTheMainScreenAndBackFromItLocationIsAsked() throws Exception {
        LabelServer server = new LabelServer(LabelServer.DATA, Files.createTempDirectory("label-server"));
        AppHost host = new AppHost(server.start(0));
        host.launch();
        answer(host, Manifest.permission.CAMERA, false);
        // Refusing the camera is explained too, yet the walk goes on to consent and the main
        // screen.
        assertMessage(host, R.string.prompt_camera);
        host.tap(host.app.getString(R.string.prompt_no));
        host.waitFor(privacy.class, 10000);
        host.tap(host.app.getString(R.string.btn_agree));
        // Back from the main screen returns to the permission screen, which asks for location.
        host.waitFor(MainActivity.class, 5000).onBackPressed();
        host.waitFor(PermissionActivity.class, 5000);
        answer(host, Manifest.permission.ACCESS_FINE_LOCATION, true);
        server.stop();
    }

    /** The system's permission dialog on the top screen: the user allows or denies what it asks. */
    private static void answer(AppHost host, String permission, boolean allow) {
        Activity top = host.top();
        // Only the first requested permission is checked and answered, with one result in the
        // array.
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        // The app's permission state is set to match the answer before the result is delivered, so
        // a later check of the permission agrees with it.
        if (allow) shadowOf(host.app).grantPermissions(permission);
        else shadowOf(host.app).denyPermissions(permission);
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Lets the screen's reaction, an alert or a started screen, run before the caller looks.
        host.step();
    }

    /** The scan button walks again: location is explained, asked for and refused. */
    private static void refuseLocationAtScan(AppHost host, MainActivity main) {
        main.findViewById(R.id.btnScan).performClick();
        host.step();
        assertMessage(host, R.string.alert_location);
        host.tap(host.app.getString(R.string.prompt_ok));
        answer(host, Manifest.permission.ACCESS_FINE_LOCATION, false);
        assertMessage(host, R.string.prompt_location);
    }

    private static void assertMessage(AppHost host, int message) {
        // Compares the latest alert's message text with the string resource.
        assertTrue(SplashTest.alertShows());
        assertEquals(host.app.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

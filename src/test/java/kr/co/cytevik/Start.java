package kr.co.cytevik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.camera.core.FileCamera;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.LabelServer;

/**
 * The start (README): the label server stand-in, then the app as a user starts it from the
 * launcher, with both permissions granted, run until its screens settle; prints the screens.
 * -Dlabel.server=URL uses a server already running; -Dlabel.data=DIR starts the stand-in on
 * another data folder; -Dcamera.frames=PICTURE gives the camera a picture and presses the scan button.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String url = System.getProperty(AppHost.SERVER_SETTING);
        LabelServer server = null;
        if (url == null) {
            server = new LabelServer(Paths.get(System.getProperty("label.data", LabelServer.DATA.toString())),
                    Files.createTempDirectory("label-server"));
            url = server.start(0);
        }
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost host = new AppHost(url);
        host.launch();
        host.settle(3000, 30000);
        if (System.getProperty(FileCamera.FRAMES_PROPERTY) != null) {
            // a picture to scan: the privacy consent given if asked, then the scan button
            if (host.top() instanceof privacy) {
                host.top().findViewById(R.id.btnAgree).performClick();
                host.settle(3000, 30000);
            }
            if (host.top() instanceof MainActivity) {
                host.top().findViewById(R.id.btnScan).performClick();
                host.settle(3000, 30000);
            }
        }
        for (Activity screen : host.screens()) {
            System.out.println("Screen: " + screen.getClass().getName());
            print(screen.getWindow().getDecorView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        for (Intent intent : host.external) System.out.println("To another app: " + intent);
        if (server != null) server.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence text = ((TextView) view).getText();
            System.out.println("  " + (view instanceof Button ? "[" + text + "]" : text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

package kr.co.cytevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LabelServer;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void launcherWithBothPermissionsOpensMainWhichOpensSplash() throws Exception {
        LabelServer server = new LabelServer(LabelServer.DATA, Files.createTempDirectory("label-server"));
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost host = new AppHost(server.start(0));
        assertTrue(host.launch() instanceof PermissionActivity);

        host.waitFor(Splash.class, 5000);
        server.stop();
    }
}

package kr.co.cytevik.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    @Test
    public void serverListPutsDefaultsBeforeSavedServersAndFailsOverInOrder() throws Exception {
        CommonUtil.setContext(RuntimeEnvironment.getApplication());
        CommonUtil.ServerList = new ArrayList<>();
        CommonUtil.serverIndex = 0;
        CommonUtil.add_server_list(null, new JSONArray().put("https://saved.example/"));

        assertEquals("https://cn.server.example/", CommonUtil.getServerAddr());
        assertEquals(Arrays.asList("https://cn.server.example/", "https://main.server.example/",
                "https://main.server.example/", "https://saved.example/"), CommonUtil.ServerList);

        CommonUtil.postRetry();
        assertEquals("https://main.server.example/", CommonUtil.getServerAddr());
        CommonUtil.postRetry();
        CommonUtil.postRetry();
        assertEquals("https://saved.example/", CommonUtil.getServerAddr());
        CommonUtil.postRetry();
        assertEquals("https://cn.server.example/", CommonUtil.getServerAddr());
    }
}

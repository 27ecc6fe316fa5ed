/*
 * Checks WattModule's Watt video jobs, with the JS side's answers played by calling ExternalAPI
 * methods through the harness. Each test boots its own app, and find() picks a line by prefix from
 * a call's output. The first test covers initialisation and the connected and joined states that
 * gate playback commands. The second covers the video frame's size and visibility on show, scroll
 * and hide. The third covers a second camera path whose start event depends on whether an access
 * token was given.
 */
package com.garvira.zyit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.garvira.R;
import com.garvira.start.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Watt jobs of WattModule: init, state, playback commands, with the played JS side answering through ExternalAPI. */
@RunWith(RobolectricTestRunner.class)
public class WattModuleTest {

    /**
     * Returns the first line starting with the prefix, or fails listing all lines.
     */
    private static String find(List<String> lines, String prefix) {
        for (String l : lines) if (l.startsWith(prefix)) return l;
        throw new AssertionError("no " + prefix + " in " + lines);
    }

    @Test
    public void initWattRendersTheConferenceAndPlaysWhenConnectedAndJoined() throws Exception {
        AppHarness app = AppHarness.boot();
        assertEquals("[resolve WattModule.hasInitWattSDK false]", app.call("WattModule.hasInitWattSDK []").toString());
        String run = find(app.call("WattModule.initWatt [\"http://127.0.0.1:780\", \"127.0.0.1\", \"user1\", \"pw123\"]"),
                "js AppRegistry.runApplication");
        // The runApplication line ends in a JSON array whose second element holds initialProps.
        JSONObject props = new JSONArray(run.substring(run.indexOf('['))).getJSONObject(1).getJSONObject("initialProps");
        assertEquals("http://127.0.0.1:780", props.getString("serverURL"));
        assertEquals("user1", props.getJSONObject("userInfo").getString("userName"));
        assertTrue(run, run.contains("\"url\":\"stun:127.0.0.1:3478\""));
        assertEquals("[resolve WattModule.hasInitWattSDK true]", app.call("WattModule.hasInitWattSDK []").toString());
        // This scope is passed back with the CONFERENCE_JOINED event below.
        String scope = props.getString("externalAPIScope");

        // Before the connected answer, startVideo sends no native_start_play event; after
        // onErrorEvent with 200 and "connected", it does, carrying the keyhash, password and time
        // limit.
        app.call("WattModule.startVideo [\"kh1\", \"devpw\", 60]");
        assertTrue(app.lines().stream().noneMatch(l -> l.startsWith("event native_start_play")));
        app.call("ExternalAPI.onErrorEvent [200, \"connected\", {\"desc\": \"ok\"}]");
        assertEquals("[resolve WattModule.isConnected true]", app.call("WattModule.isConnected []").toString());
        find(app.call("WattModule.startVideo [\"kh1\", \"devpw\", 60]"), "event native_start_play {\"keyhash\":\"kh1\",\"password\":\"devpw\",\"timeLimit\":60}");
        app.call("ExternalAPI.sendEvent [\"CONFERENCE_JOINED\", {\"url\": \"http://127.0.0.1:780/kh1\"}, \"" + scope + "\"]");
        assertEquals("[resolve WattModule.isJoined true]", app.call("WattModule.isJoined []").toString());
        assertEquals("[resolve WattModule.getKeyhashIPC \"kh1\"]", app.call("WattModule.getKeyhashIPC []").toString());
        app.call("ExternalAPI.onPlayProgressEvent [100, \"playing\", {\"desc\": \"ok\"}]");
        assertEquals("[resolve WattModule.getProgressIPCPlay 100]", app.call("WattModule.getProgressIPCPlay []").toString());

        find(app.call("WattModule.stopVideo [\"kh1\"]"), "event native_stop_play {\"keyhash\":\"kh1\"}");
        find(app.call("WattModule.destroyLib []"), "event native_destroy_lib {}");
        assertEquals("[resolve WattModule.isConnected false]", app.call("WattModule.isConnected []").toString());
    }

    @Test
    public void showHideAndScrollLayOutTheVideoFrame() throws Exception {
        AppHarness app = AppHarness.boot();
        View frame = app.activity.get().findViewById(R.id.frameLayoutWattP);
        float d = frame.getResources().getDisplayMetrics().density;
        app.call("WattModule.showUI [\"user1\", {\"uiMini\": {\"width\": 200, \"top\": 10}, \"uiLarge\": null}]");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frame.getLayoutParams();
        assertEquals(View.VISIBLE, frame.getVisibility());
        // Width is 200 density-independent pixels, height is width*9/16 in integer math, and the
        // top margin is 10: at density 1 that is 200, 112 and 10.
        assertEquals((int) (200 * d), lp.width);
        assertEquals((int) (200 * d) * 9 / 16, lp.height);
        assertEquals((int) (10 * d), lp.topMargin);
        // showUI alone is enough for hasInitWattSDK to answer true.
        assertEquals("[resolve WattModule.hasInitWattSDK true]", app.call("WattModule.hasInitWattSDK []").toString());
        // A fourth value one past the frame height hides the frame; a value of 5 shows it again at
        // the same size.
        app.call("WattModule.onVideoScrollView [0, 0, 0, " + (lp.height + 1) + "]");
        assertEquals(View.INVISIBLE, frame.getVisibility());
        app.call("WattModule.onVideoScrollView [0, 0, 0, 5]");
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals((int) (200 * d), frame.getLayoutParams().width);
        assertEquals((int) (200 * d) * 9 / 16, frame.getLayoutParams().height);
        app.call("WattModule.hideUI [\"kh1\"]");
        assertEquals(View.INVISIBLE, frame.getVisibility());
    }

    @Test
    public void anEzvizCameraPlaysWithItsTokenAndAsksForAuthorisationWithout() throws Exception {
        AppHarness app = AppHarness.boot();
        View ez = app.activity.get().findViewById(R.id.frameLayoutWattP_EZ);
        // The camera JSON is left open so the first call can add accessToken before closing it.
        String camera = "{\"cameraId\": \"1\", \"originalPassword\": \"D0123\", \"password\": \"ABCDEF\"";
        // With a token the start event reports code 200; the later call without one reports 203.
        find(app.call("WattModule.startPlayYSEZCamera [\"kh2\", " + camera + ", \"accessToken\": \"at.1\"}]"),
                "event WattEventStatus {\"func\":\"event-ez\",\"code\":200");
        app.call("WattModule.showUI [\"user1\", {\"width\": 200}]");
        assertEquals(View.VISIBLE, ez.getVisibility());
        app.call("WattModule.switchIPCAudioEZ [true]");
        app.call("WattModule.startSpeakEZ []");
        app.call("WattModule.stopPlayYSEZCamera []");
        assertEquals(View.INVISIBLE, ez.getVisibility());
        find(app.call("WattModule.startPlayYSEZCamera [\"kh3\", {\"cameraId\": \"1\", \"password\": \"ABCDEF\"}]"),
                "event WattEventStatus {\"func\":\"event-ez\",\"code\":203");
    }
}

/*
 * Tests the ExternalAPI native module by sending calls of the form "Module.method [JSON args]"
 * through AppHarness. They check the state kept by the ZYITWatt and AudioMode singletons and the
 * order in which listeners are called.
 */
package com.norterix.watt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;
import com.garvira.start.AppHarness;
import com.norterix.watt.ipcdev.dao.OnVideoListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExternalAPIModuleTest {

    @Test
    public void playerEventsUpdateWattStateAndReachListeners() throws Exception {
        AppHarness app = AppHarness.boot();
        List<String> seen = new ArrayList<>();
        OnVideoListener listener = new OnVideoListener() {
            public void onP2PStatusChange(String id, ReadableMap p) { seen.add("p2p " + p.getString("status")); }
            public void onClientCountChange(String id, ReadableMap p) { seen.add("count"); }
            public void onProgress(int cmd, String stt, ReadableMap d) { seen.add("progress " + cmd); }
            public void onEvent(int op, String cmd, ReadableMap d) { seen.add("event " + op); }
        };
        ZYITWatt watt = ZYITWatt.getInstance();
        watt.addOnEventListener(listener);
        // ZYITWatt is a singleton that outlives the test, so the listener is removed in finally
        // even when an assertion fails.
        try {
            app.call("ExternalAPI.onErrorEvent [200, \"connected\", {}]");
            assertTrue(watt.isConnected());
            app.call("ExternalAPI.onPlayProgressEvent [10, \"remote\", {}]");
            assertEquals(10, watt.getProgress());
            app.call("ExternalAPI.onClientCountEvent [\"dev\", {\"count\": 2}]");
            assertEquals(2, watt.getClientCount());
            app.call("ExternalAPI.onP2PStatusEvent [\"dev\", {\"status\": \"on\", \"mode\": \"p2p\"}]");
            app.call("ExternalAPI.onErrorEvent [10018, \"time limit\", {}]");
            assertFalse(watt.isConnected());
            assertEquals("[event 200, progress 10, count, p2p on, event 10018]", seen.toString());
        } finally {
            watt.removeOnEventListener(listener);
        }
    }

    @Test
    public void conferenceEventsAreTrackedAndPlaybackStartTurnsAudioModeOff() throws Exception {
        AppHarness app = AppHarness.boot();
        app.call("ExternalAPI.sendEvent [\"CONFERENCE_WILL_JOIN\", {\"url\": \"http://127.0.0.1:780/room1\"}, \"none\"]");
        assertEquals("http://127.0.0.1:780/room1", ZYITWatt.getCurrentConference());
        app.call("ExternalAPI.sendEvent [\"CONFERENCE_TERMINATED\", {\"url\": \"http://127.0.0.1:780/room1\"}, \"none\"]");
        assertNull(ZYITWatt.getCurrentConference());

        AudioModeModule audio = app.module("AudioMode");
        audio.switchAudioEnable(true);
        app.call("ExternalAPI.sendEvent [\"native_start_play\", {}, \"none\"]");
        assertFalse(audio.isAudioEnable());
    }

    @Test
    public void commandNamesReachJS() throws Exception {
        AppHarness app = AppHarness.boot();
        assertEquals("[return ExternalAPI.getSetLocalMuteCmd \"native_local_mute\"]",
                app.call("ExternalAPI.getSetLocalMuteCmd []").toString());
        String methods = app.call("ExternalAPI.getNativeMethods []").toString();
        assertTrue(methods, methods.startsWith("[resolve ExternalAPI.getNativeMethods [\"native_destroy_lib\",\"native_bootstrap\",\"native_start_play\""));
    }
}

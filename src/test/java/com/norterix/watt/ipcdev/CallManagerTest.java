/*
 * Tests the CallManager singleton against a local CloudServer started on port 0, whose actual port
 * is read back with port(). Each request answers through a listener, which the helpers turn into a
 * value and poll for, idling the main looper as they wait.
 */
package com.norterix.watt.ipcdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvira.standin.CloudServer;
import com.norterix.watt.ipcdev.call.entity.CallRoom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {
    private CloudServer cloud;
    /**
     * The singleton is shared by all tests, so setUp points it at each new server and gives it a
     * fresh token issued for u1.
     */
    private final CallManager calls = CallManager.getInstance();

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer(7).start(0);
        calls.setServerInfo(false, "127.0.0.1", cloud.port(), "call");
        calls.setListenerZYSDKTokenParams(null);
        calls.setToken(cloud.issueToken("u1"));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Polls up to 6000 × 10 ms = 60 s and idles the main looper each round so that callbacks
     * posted there run. On timeout it returns null, which makes the caller's assertion fail.
     */
    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 6000 && ref.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ref.get();
    }

    /**
     * Reduces a reply to "ok code", for example "true 200" or "false 409".
     */
    private String retcode(java.util.function.Consumer<CallManager.OnGetRetcodeListener> call) throws InterruptedException {
        AtomicReference<String> r = new AtomicReference<>();
        call.accept((ok, code, msg, raw) -> r.set(ok + " " + code));
        return await(r);
    }

    private CallRoom room(java.util.function.Consumer<CallManager.OnGetRoomInfoListener> call) throws InterruptedException {
        AtomicReference<Object[]> r = new AtomicReference<>();
        // The room is wrapped in an array so that an answer with a null room still counts as an
        // answer and does not make await wait until it times out.
        call.accept((ok, code, room, msg, raw) -> r.set(new Object[]{room}));
        return (CallRoom) await(r)[0];
    }

    @Test
    public void roomsAreRegisteredRenamedGivenMembersAndRemoved() throws Exception {
        assertEquals("true 200", retcode(l -> calls.registRoom("u1", "living", l)));
        assertEquals("false 409", retcode(l -> calls.registRoom("u1", "living", l)));
        AtomicReference<ArrayList<CallRoom>> list = new AtomicReference<>();
        calls.getRoomListNoDetailInfo("u1", (ok, code, rooms, msg, raw) -> list.set(rooms));
        assertEquals(1, await(list).size());
        String id = list.get().get(0).getRoomId();

        assertEquals("true 200", retcode(l -> calls.addRoomSlave("u2", id, "u1", l)));
        assertEquals("true 200", retcode(l -> calls.updateRoomName(id, "u1", "hall", l)));
        CallRoom hall = room(l -> calls.getRoomInfoByRoomName("u1", "hall", l));
        assertEquals(id, hall.getRoomId());
        assertEquals("[u2]", hall.getUsers().toString());

        assertEquals("true 200", retcode(l -> calls.deleteRoomSlave("u2", id, "u1", l)));
        assertEquals("[]", room(l -> calls.getRoomInfoByID(id, "u1", l)).getUsers().toString());
        assertEquals("true 200", retcode(l -> calls.unRegistRoom(id, "u1", l)));
        assertEquals("false 404", retcode(l -> calls.unRegistRoom(id, "u1", l)));
    }

    @Test
    public void aRequestWithoutAValidTokenFails() throws Exception {
        // An unknown token gives 203. The list call reports ok as false with a null list; the
        // array wrap again lets that null through await.
        calls.setToken("expired");
        assertEquals("false 203", retcode(l -> calls.registRoom("u1", "kitchen", l)));
        AtomicReference<Object[]> r = new AtomicReference<>();
        calls.getRoomListWithDetailInfo("u1", (ok, code, rooms, msg, raw) -> r.set(new Object[]{ok, rooms}));
        assertFalse((Boolean) await(r)[0]);
        assertTrue(r.get()[1] == null);
    }
}

/*
 * Checks ZYFotaAPI firmware and profile calls against a FotaServer at 127.0.0.1. A dynamic Proxy
 * implements ZYBleDevUpdateListener by recording each callback's method name and arguments in
 * calls. await polls the main looper until a callback with the wanted name appears, failing after
 * about a minute. Tests that await the same callback twice clear calls in between so the earlier
 * answer is not returned again.
 */
package com.alnolor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alnolor.sdk.dao.ZYBleDevUpdateListener;
import com.garvira.zyit.UpdateApkWithFOTAModule;
import com.garvira.standin.FotaServer;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongPredicate;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZYFotaAPITest {
    static FotaServer server;
    /**
     * CopyOnWriteArrayList lets the proxy append while await iterates over the list.
     */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private final ZYBleDevUpdateListener listener = (ZYBleDevUpdateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{ZYBleDevUpdateListener.class}, (p, m, a) -> calls.add(new Object[]{m.getName(), a}));
    private ZYFotaAPI api;
    private Application ctx;

    @Before
    public void pointAtStandIn() throws Exception {
        if (server == null) server = new FotaServer().start();
        ctx = RuntimeEnvironment.getApplication();
        api = ZYFotaAPI.getInstance(ctx);
        api.setFotaDomain("127.0.0.1");
        api.setFotaPort(server.port());
    }

    /** Arguments of the first callback of that name, waiting for it on the main looper. */
    private Object[] await(String name) throws InterruptedException {
        for (int i = 0; i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Scans from the start on each pass, so the first recorded callback with that name is
            // returned.
            for (Object[] c : calls) if (c[0].equals(name)) return (Object[]) c[1];
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " in " + calls.size() + " callbacks");
    }

    private static long crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return c.getValue();
    }

    /**
     * Tries images i = 0, 1, 2 and so on, each being the text repeated 40 times, until its CRC32
     * satisfies the rule.
     */
    private static byte[] firmware(LongPredicate crcRule) {
        for (int i = 0; ; i++) {
            byte[] b = ("firmware image " + i + " ").repeat(40).getBytes();
            if (crcRule.test(crc(b))) return b;
        }
    }

    @Test
    public void downloadsFirmwareWhateverItsCrc() throws Exception {
        // A CRC below 0x10000000 has a leading zero in eight hex digits, and one at or above
        // 0x80000000 has bit 31 set and would be negative as a Java int; both must come through
        // unchanged.
        byte[] leadingZero = firmware(c -> c < 0x10000000L), highBit = firmware(c -> c >= 0x80000000L);
        server.addBin(3, 1, 7, "1.2.3", false, leadingZero);
        server.addBin(3, 2, 7, "1.2.4", false, highBit);
        server.addDevice("KH-fw", 3, 7, 2, "1.2.0");

        // downloadNewestVersion0 with 1 must return the 1.2.3 image and downloadNewestVersion with
        // 2 the 1.2.4 image, each with its CRC and exact bytes; the eighth argument is expected to
        // be 100.
        api.downloadNewestVersion0(ctx, "KH-fw", 7, 3, 1, listener);
        Object[] a = await("callDownloadDevNewBinSoftware");
        assertEquals(1, a[0]);
        assertEquals("1.2.3", a[2]);
        assertEquals(crc(leadingZero), a[3]);
        assertArrayEquals(leadingZero, (byte[]) a[5]);
        assertEquals(100, a[7]);

        calls.clear();
        api.downloadNewestVersion(ctx, "KH-fw", 7, 3, 2, listener);
        a = await("callDownloadDevNewBinSoftware");
        assertEquals(1, a[0]);
        assertEquals("1.2.4", a[2]);
        assertEquals(crc(highBit), a[3]);
        assertArrayEquals(highBit, (byte[]) a[5]);
    }

    @Test
    public void reportsDeviceVersionsAndFetchesProfile() throws Exception {
        server.addBin(4, 1, 9, "2.0.0", true, new byte[64]);
        server.addProfile(4, 1, 9, "1.1.0", "{\"name\":\"lamp\"}");

        // Device version 1.9.0 against the registered 2.0.0 is expected to give false as the third
        // callback argument and true as the fourth.
        api.uploadDevBinVersion("KH-up", 9, 4, "1.9.0", 1, listener);
        Object[] a = await("callUploadDevBinVersion");
        assertEquals(1, a[0]);
        assertEquals(false, a[2]);
        assertEquals(true, a[3]);

        api.uploadDevProfileVersion("KH-up", 9, 4, "1.1.0", 1, listener);
        a = await("callUploadDevProfileVersion");
        assertEquals(1, a[0]);
        assertEquals(true, a[2]);

        api.downloadNewestProfileInfo("KH-up", 9, 4, 1, listener);
        a = await("callDownloadDevNewProfileInfo");
        assertEquals(1, a[0]);
        assertEquals("{\"name\":\"lamp\"}", a[2]);

        calls.clear();
        // A device type with no registered image is expected to answer 2 instead of 1 as the first
        // argument.
        api.uploadDevBinVersion("KH-none", 5, 4, "1.0.0", 1, listener);
        assertEquals(2, await("callUploadDevBinVersion")[0]);
    }

    @Test
    public void fetchesAProfileOf32KbOrMore() throws Exception {
        // 40000 characters is above 32768, so the profile must arrive whole past the 32 KB mark.
        String text = "p".repeat(40000);
        server.addProfile(6, 1, 11, "1.0.0", text);
        api.downloadNewestProfileInfo("KH-big", 11, 6, 1, listener);
        Object[] a = await("callDownloadDevNewProfileInfo");
        assertEquals(1, a[0]);
        assertEquals(text, a[2]);
    }

    @Test
    public void versionHelpersConvertBothWays() {
        // Versions pack one byte per part: 0x010080 is 1.0.128, and the decimal string 394758 is
        // 0x060606, which gives 6.6.6.
        assertEquals("1.0.128", ZYFotaAPI.getOtaVersionStrInfo(0x010080));
        assertEquals("6.6.6", ZYFotaAPI.getOtaVersionStrInfo("394758"));
        assertEquals(0x010080, (int) ZYFotaAPI.reqOtaVersionNumberValue("1.0.128"));
        // The packed value orders versions, so 2.0.0 outranks 1.255.255.
        assertTrue(ZYFotaAPI.reqOtaVersionNumberValue("2.0.0") > ZYFotaAPI.reqOtaVersionNumberValue("1.255.255"));
        // checkIsNewestVersion is expected to compare parts as numbers, so 1.10.0 beats 1.9.3; it
        // should return false for 1.2 against 1.2.1, and false when the leading numbers differ
        // even though 9.9.9 is higher.
        assertTrue(UpdateApkWithFOTAModule.checkIsNewestVersion(0, "1.10.0", 0, "1.9.3"));
        assertFalse(UpdateApkWithFOTAModule.checkIsNewestVersion(0, "1.2", 0, "1.2.1"));
        assertFalse(UpdateApkWithFOTAModule.checkIsNewestVersion(5, "9.9.9", 6, "1.0.0"));
    }
}

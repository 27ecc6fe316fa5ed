/*
 * Exercises AppFotaModule's app-update jobs against a local FotaServer: version check, APK
 * download over FOTA and over HTTP with the installer opened, and a React Native bundle loaded
 * after restart. The first setUp creates the server in a static field. Each test boots a new app
 * and points the ZYFotaAPI singleton at the server's host and port. Module calls resolve at once,
 * and results arrive later as ZYFotaEventChange_APP events that event() waits for.
 */
package com.garvira.zyit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alnolor.sdk.ZYFotaAPI;
import com.garvira.MainApplication;
import com.garvira.standin.FotaServer;
import com.garvira.start.AppHarness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateApkWithFOTAModuleTest {
    static FotaServer server;
    private AppHarness app;

    @Before
    public void bootAgainstStandIn() throws Exception {
        if (server == null) server = new FotaServer().start();
        app = AppHarness.boot();
        ZYFotaAPI fota = ZYFotaAPI.getInstance(app.app);
        fota.setFotaDomain("127.0.0.1");
        fota.setFotaPort(server.port());
    }

    /** The first ZYFotaEventChange_APP event sent to JS with that func, waiting for it. */
    private JSONObject event(String func) throws Exception {
        // Up to 1000 rounds of 10 ms looper time and a 10 ms sleep; lines are scanned from boot,
        // so the first event with that func is returned.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (String l : app.lines()) {
                if (l.startsWith("event ZYFotaEventChange_APP ") && l.contains("\"func\":\"" + func + "\"")) {
                    return new JSONObject(l.substring("event ZYFotaEventChange_APP ".length()));
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + func + " event in " + app.lines());
    }

    private static JSONObject release(String version) throws Exception {
        // force_update 1 is what the check reports as isForceUpdate true.
        return new JSONObject().put("version", version).put("pack_name", "com.garvira").put("update_title", "v" + version)
                .put("update_body", "fixes").put("force_update", 1).put("apk_ver", "1.0.0");
    }

    @Test
    public void checksTheAppVersion() throws Exception {
        server.addApp("chkApp", "apk", release("1.2.0"), new byte[10]);
        assertTrue(app.call("AppFotaModule.checkAppVersion [\"chkApp\"]").contains("resolve AppFotaModule.checkAppVersion true"));
        JSONObject check = event("check");
        assertEquals(1, check.getInt("retcode"));
        assertTrue(check.getBoolean("isSuccess"));
        assertFalse(check.getBoolean("isNewest"));
        assertTrue(check.getBoolean("isForceUpdate"));
        assertEquals("1.2.0", check.getString("versionNewest"));
    }

    @Test
    public void downloadsTheApkOverFotaThenOverHttpAndOpensTheInstaller() throws Exception {
        // 12 characters repeated 500 times make a 6000-byte APK, compared byte for byte after each
        // download.
        byte[] apk = "PK apk body ".repeat(500).getBytes();
        JSONObject info = release("1.3.0");
        server.addApp("apkApp", "apk", info, apk);
        info.put("url", server.fileUrl("apkApp", "apk", "1.3.0"));
        // Before any check of this app the download resolves false; after the check's event it
        // resolves true.
        assertTrue(app.call("AppFotaModule.downloadApkVersion [\"apkApp\"]").contains("resolve AppFotaModule.downloadApkVersion false"));
        app.call("AppFotaModule.checkAppVersion [\"apkApp\"]");
        event("check");
        assertTrue(app.call("AppFotaModule.downloadApkVersion [\"apkApp\"]").contains("resolve AppFotaModule.downloadApkVersion true"));
        assertEquals(1, event("install").getInt("retcode"));
        // The installer is an ACTION_VIEW activity on a content URI from the app's file provider,
        // and its last path segment names the downloaded file in the external cache.
        Intent install = shadowOf(app.activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.garvira.fileprovider", install.getData().getAuthority());
        File viaFota = new File(app.app.getExternalCacheDir(), install.getData().getLastPathSegment());
        assertArrayEquals(apk, Files.readAllBytes(viaFota.toPath()));

        // Only install events after this point end the wait below, not the one from the FOTA
        // download.
        int before = app.lines().size();
        assertTrue(app.call("AppFotaModule.downloadHttpApkVersion [\"" + info.getString("url") + "\"]")
                .contains("resolve AppFotaModule.downloadHttpApkVersion true"));
        // The loop does not fail on timeout; the comparison of 1.3.0.apk in the external cache
        // afterwards is the real check.
        for (int i = 0; i < 6000 && app.lines().subList(before, app.lines().size()).stream().noneMatch(l -> l.contains("\"func\":\"install\"")); i++) {
            app.idle();
            Thread.sleep(10);
        }
        File viaHttp = new File(app.app.getExternalCacheDir(), "1.3.0.apk");
        assertArrayEquals(apk, Files.readAllBytes(viaHttp.toPath()));
    }

    @Test
    public void downloadsAnRnBundleThatTheRestartedAppLoads() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("bundle/index.android.bundle"));
            z.write("console.log('1.0.6')".getBytes());
        }
        server.addApp("rnApp", "rn", release("1.0.6"), zip.toByteArray());
        // The zip holds one entry, bundle/index.android.bundle; the unzip event reports retcode 1
        // with the new version.
        app.call("AppFotaModule.downloadPackVersion [\"1.0.6\",\"rnApp\",\"rn\"]");
        JSONObject unzip = event("unzip");
        assertEquals(1, unzip.getInt("retcode"));
        assertEquals("1.0.6", unzip.getString("versionNewest"));

        app.call("AppFotaModule.restartAppWithReloadJS []");
        ((MainApplication) app.app).getReactNativeHost().getReactInstanceManager();
        assertEquals("f1.0.6", ((MainApplication) app.app).getCurrentRNMainJSCodeDesc());
    }
}

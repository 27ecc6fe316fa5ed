package com.garvira.start;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.NativeModule;
import com.garvira.standin.BleDeviceStandIn;
import com.garvira.standin.CloudServer;
import com.garvira.standin.FotaServer;
import com.garvira.standin.IotBroker;
import com.garvira.standin.WifiDeviceStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: boots MainApplication and MainActivity under Robolectric, then plays the JS side, one call
 * "Module.method [json args]" a line from -Dcalls=FILE (else standard input), printing what reaches JS.
 * "${name}" in a line stands for a value of the stand-ins started here (e.g. ${cloudPort}, ${verify:<account>}).
 * "wait <ms>" lets that much time pass (the main looper's delayed tasks and the background threads);
 * "push {json}" delivers a message as the Baidu push service does (its keys as extras, "action" MESSAGE or notification.CLICK);
 * "tap <view id name>" clicks that view; "finger enrol|ok|fail" plays the fingerprint sensor; "location <lat> <lon>"
 * moves the phone. After each line it prints what the phone showed (AppHarness.phone()).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleDeviceStandIn.ShadowOtaUpdater.class, AppHarness.ShadowGeofences.class}, instrumentedPackages = "ota")
public class AppStart {
  @Test
  public void start() throws Exception {
    Map<String, String> values = new LinkedHashMap<>();
    // the server stand-ins, one a line, each on 127.0.0.1
    CloudServer cloud = new CloudServer(1).start(0);
    FotaServer fota = new FotaServer().start();
    IotBroker iot = new IotBroker();
    values.put("cloudPort", String.valueOf(cloud.port()));
    values.put("fotaPort", String.valueOf(fota.port()));
    values.put("iotServer", iot.address());
    values.put("camera", com.garvira.standin.PlayedCamera.addTo(iot));
    values.put("iotDevice", iot.addDevice(Base64.getEncoder().encodeToString("iot-device-stand-in1".getBytes())).keyhash);
    // the devices: one BLE device (made with a key the cloud knows) and one Wi-Fi device in hotspot mode (UDP 9999)
    BleDeviceStandIn ble = new BleDeviceStandIn("AA:BB:CC:DD:EE:01", "K1abcdefghijklmnopqrstuvwxyz", cloud.tenantId, 258, BleDeviceStandIn.NO_PAIRING);
    ble.key = ble.pin = cloud.newId();
    ble.fotaPort = fota.port();
    ble.iot = iot;
    iot.fotaPort = fota.port();
    cloud.table("devices").put(ble.keyhash, new JSONObject().put("keyhash", ble.keyhash).put("devTypeId", 258)
        .put("users", new JSONObject()).put("attrs", new JSONObject()).put("checkAesKey", ble.key));
    WifiDeviceStandIn wifi = new WifiDeviceStandIn("KW0123456789abcdef0123456789", cloud.tenantId, 345).start(9999);
    values.put("bleMac", ble.mac);
    values.put("bleKeyhash", ble.keyhash);
    values.put("wifiSsid", "dev_ap");
    values.put("wifiKeyhash", wifi.keyhash);
    // FOTA holds one app release, one RN bundle, and a firmware newer than the BLE and IoT devices'
    JSONObject release = new JSONObject().put("version", "1.2.0").put("pack_name", "com.garvira").put("update_title", "v1.2.0")
        .put("update_body", "fixes").put("force_update", 0).put("apk_ver", "1.0.0");
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(zip)) {
      z.putNextEntry(new ZipEntry("bundle/index.android.bundle"));
      z.write("console.log('1.0.6')".getBytes());
    }
    String appId = "YOUR_FOTA_APP_ID"; // the app's own id (UpdateApkWithFOTAModule.appId, UpdateAPKUtil.appId)
    fota.addApp(appId, "apk", release, AppHarness.apk());
    fota.addApp(appId, "rn", new JSONObject(release.toString()).put("version", "1.0.6").put("update_title", "JS v1.0.6")
        .put("update_body", "new screens"), zip.toByteArray());
    fota.addBin(cloud.tenantId, 0, 258, "1.2.4", false, new byte[64]);
    fota.addDevice(ble.keyhash, cloud.tenantId, 258, 0, "1.2.3");
    fota.addDevice(values.get("iotDevice"), cloud.tenantId, 258, 0, "1.2.3");
    values.put("appId", appId);
    cloud.dnsServers.getJSONObject(0).put("xot", iot.address()).put("fotaAddr", "127.0.0.1:" + fota.port()); // the server directory (HTTP-DNS) names them
    // the app's own settings point at them
    AppHarness.useCloud(cloud).putString("zy.iot.server", iot.address())
        .putString("zyit.app.fota.domain", "127.0.0.1").putInt("zyit.app.fota.port", fota.port()).commit();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.SYSTEM_ALERT_WINDOW);
    AppHarness app = AppHarness.boot();
    // the phone's default ringtone (a call message rings it)
    Uri ring = Uri.parse("android.resource://com.garvira/" + com.garvira.R.raw.ring);
    RingtoneManager.setActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_RINGTONE, ring);
    for (Uri u : new Uri[] {ring, Settings.System.DEFAULT_RINGTONE_URI}) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.app, u), new ShadowMediaPlayer.MediaInfo(1000, 0));
    AppHarness.onHotspot(app.app);
    System.out.println("stand-ins: " + values);
    System.out.println("started: modules " + app.modules().keySet() + (app.activity == null ? "" : ", MainActivity resumed"));
    for (NativeModule m : app.modules().values()) {
      Map<String, Object> constants = m instanceof BaseJavaModule ? ((BaseJavaModule) m).getConstants() : null;
      if (constants != null && !constants.isEmpty()) System.out.println("constants " + m.getName() + " " + AppHarness.json(constants));
    }
    print(app.lines());
    print(app.phone());
    String file = System.getProperty("calls");
    try (BufferedReader in = new BufferedReader(file == null || file.isEmpty()
        ? new InputStreamReader(System.in) : new FileReader(file))) {
      for (String line; (line = in.readLine()) != null; ) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) continue;
        for (Map.Entry<String, String> c : cloud.verifyCodes.entrySet()) values.put("verify:" + c.getKey(), c.getValue());
        for (Map.Entry<String, String> v : values.entrySet()) line = line.replace("${" + v.getKey() + "}", v.getValue());
        System.out.println("> " + line);
        try {
          if (line.startsWith("wait ")) {
            for (long t = Long.parseLong(line.substring(5).trim()); t > 0; t -= 50) {
              shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
              Thread.sleep(50);
            }
          } else if (line.startsWith("push ")) {
            JSONObject m = new JSONObject(line.substring(5));
            Intent push = new Intent("com.baidu.android.pushservice.action." + m.optString("action", "MESSAGE")).setPackage(app.app.getPackageName());
            for (Iterator<String> k = m.keys(); k.hasNext(); ) {
              String key = k.next();
              push.putExtra(key, m.get(key).toString());
            }
            app.app.sendBroadcast(push);
          } else if (line.startsWith("tap ")) {
            tap(app, line.substring(4).trim());
          } else if (line.startsWith("finger ")) {
            finger(app, line.substring(7).trim());
          } else if (line.startsWith("location ")) {
            String[] at = line.substring(9).trim().split("\\s+");
            AppHarness.ShadowGeofences.move(app.app, Double.parseDouble(at[0]), Double.parseDouble(at[1]));
          } else print(app.call(line));
          print(app.news());
          print(app.phone());
          print(app.news()); // what reached JS from there (e.g. the restarted app)
        } catch (Exception e) {
          System.out.println("error " + e);
        }
      }
    }
    print(app.news());
  }

  /** Clicks the view of that id name in the topmost window that has it: a dialog, the head toast, MainActivity. */
  private static void tap(AppHarness app, String idName) {
    int id = app.app.getResources().getIdentifier(idName, "id", app.app.getPackageName());
    List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.app.getSystemService(WindowManager.class))).getViews();
    for (int i = windows.size() - 1; i >= 0; i--) {
      View view = id == 0 ? null : windows.get(i).findViewById(id);
      if (view != null && view.isShown()) {
        view.performClick();
        return;
      }
    }
    System.out.println("error no view " + idName + " is shown");
  }

  /** The fingerprint sensor: "enrol" a finger (and a secure lock screen), or answer the open prompt "ok" or "fail". */
  private static void finger(AppHarness app, String what) {
    if (what.equals("enrol")) {
      ShadowFingerprintManager sensor = Shadow.extract(app.app.getSystemService(FingerprintManager.class));
      sensor.setIsHardwareDetected(true);
      sensor.setDefaultFingerprints(1);
      shadowOf(app.app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    } else if (what.equals("ok")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    else if (what.equals("fail")) ShadowBiometricPrompt.failCurrentSessionOnce();
    else System.out.println("error finger enrol|ok|fail");
  }

  private static void print(Iterable<String> lines) {
    for (String l : lines) System.out.println(l);
    System.out.flush();
  }
}

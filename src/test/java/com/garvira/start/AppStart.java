package com.garvira.start;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;

import com.alnolor.sdk.utils.crypto.SessionCipher;
import com.garvira.standin.CloudServer;
import com.garvira.standin.FotaServer;
import com.garvira.standin.IotBroker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: boots MainApplication and MainActivity under Robolectric, then plays the JS side, one call
 * "Module.method [json args]" a line from -Dcalls=FILE (else standard input), printing what reaches JS.
 * "${name}" in a line stands for a value of the stand-ins started here (e.g. ${cloudPort}, ${verify:<account>}).
 */
@RunWith(RobolectricTestRunner.class)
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
    cloud.dnsServers.getJSONObject(0).put("xot", iot.address()).put("fotaAddr", "127.0.0.1:" + fota.port()); // the server directory (HTTP-DNS) names them
    // the app's own settings point at them
    SessionCipher.serverPublicKey = cloud.publicKey();
    RuntimeEnvironment.getApplication().getSharedPreferences("alnolor.sdk", Context.MODE_PRIVATE).edit()
        .putString("zy.zot.server", "127.0.0.1").putInt("zy.zot.server.port", cloud.port()).putInt("zy.zot.tenantId", cloud.tenantId)
        .putString("zy.zot.dnsserverIP", "127.0.0.1").putString("zy.zot.dnsserverDomain", "127.0.0.1")
        .putInt("zy.zot.dnsserverPort", cloud.port()).putString("zy.iot.server", iot.address())
        .putString("zyit.app.fota.domain", "127.0.0.1").putInt("zyit.app.fota.port", fota.port()).commit();
    AppHarness app = AppHarness.boot();
    System.out.println("stand-ins: " + values);
    System.out.println("started: modules " + app.modules().keySet() + (app.activity == null ? "" : ", MainActivity resumed"));
    print(app.lines());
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
          print(app.call(line));
        } catch (Exception e) {
          System.out.println("error " + e);
        }
      }
    }
    print(app.news());
  }

  private static void print(Iterable<String> lines) {
    for (String l : lines) System.out.println(l);
    System.out.flush();
  }
}

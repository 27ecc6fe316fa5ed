/*
 * Boots the app and checks three things about NewtonPackage: that it registers its modules under
 * their JS names, that LocaleDetector exposes the device locale as a constant, and that LogBridge
 * sends each JS log method to an Android log level.
 */
package com.garvira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.facebook.react.bridge.BaseJavaModule;
import com.garvira.start.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NewtonPackageTest {
  @Test
  public void registersModulesUnderTheirJSNames() {
    AppHarness app = AppHarness.boot();
    assertTrue(app.modules().keySet().containsAll(Arrays.asList("FotaModule", "RTSPModule", "LocaleDetector", "LogBridge", "ExternalAPI")));
  }

  @Test
  @Config(qualifiers = "fr-rCA")
  public void localeDetectorGivesTheLocale() {
    AppHarness app = AppHarness.boot();
    assertEquals(Locale.CANADA_FRENCH.toString(), ((BaseJavaModule) app.module("LocaleDetector")).getConstants().get("locale"));
  }

  @Test
  public void logBridgeLogsEachLevel() throws Exception {
    AppHarness app = AppHarness.boot();
    // Each call passes one string argument, "js <method>", so these messages can be told apart
    // from the app's other logs.
    for (String m : new String[] {"trace", "debug", "info", "log", "warn", "error"}) app.call("LogBridge." + m + " [\"js " + m + "\"]");
    List<Integer> levels = new ArrayList<>();
    // ShadowLog keeps entries in order, so filtering on the "js " prefix yields one level per
    // call, in call order.
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.startsWith("js ")) levels.add(item.type);
    // Both "log" and "info" are expected at INFO, and "trace" at VERBOSE.
    assertEquals(Arrays.asList(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.INFO, Log.WARN, Log.ERROR), levels);
  }
}

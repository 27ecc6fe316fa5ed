/*
 * Boots the app through AppHarness under Robolectric and checks two things. First, which JS bundle
 * the React instance loads, given a cached bundle index written beforehand to the
 * "NewtonRN-bundle" preferences. Second, that JS consent is stored in the "SaveAgreen" preferences
 * and leaves a receiver for the push broadcast action. Each test must write its preferences before
 * AppHarness.boot(), because the boot is where the app reads them.
 */
package com.garvira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.garvira.start.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
  /**
   * Records the cached bundle's code version and a path keyed by that version; commit() writes
   * synchronously, so the values are in place before the boot that follows.
   */
  private static void cacheBundle(String codeV, String path) {
    RuntimeEnvironment.getApplication().getSharedPreferences("NewtonRN-bundle", Context.MODE_PRIVATE).edit()
        .putString("codeV-bundle-file-index", codeV).putString("path-bundle-file-index-" + codeV, path).commit();
  }

  private static ReactInstanceManager manager() {
    return MainApplication.getInstance().getReactInstanceManager();
  }

  @Test
  public void loadsCachedBundleWhenNotOlderThanTheAsset() throws Exception {
    // A real temporary file, so the cached path names an existing bundle file.
    File bundle = File.createTempFile("index", ".bundle");
    // Version "5" counts as not older than the asset, so the cached file's path should become the
    // source URL.
    cacheBundle("5", bundle.getPath());
    AppHarness.boot();
    assertEquals(bundle.getPath(), manager().getSourceUrl());
    assertEquals("f5", MainApplication.getInstance().getCurrentRNMainJSCodeDesc());
  }

  @Test
  public void loadsAssetBundleWhenCacheIsOlder() throws Exception {
    // Version "0" is older, so the packaged asset wins even though the cached file exists.
    cacheBundle("0", File.createTempFile("index", ".bundle").getPath());
    AppHarness.boot();
    assertEquals("assets://index.android.bundle", manager().getSourceUrl());
    assertEquals("a1", MainApplication.getInstance().getCurrentRNMainJSCodeDesc());
  }

  @Test
  public void consentIsStoredAndStartsPush() throws Exception {
    AppHarness app = AppHarness.boot();
    // The sandbox starts with empty preferences, so there is no consent before the call.
    assertFalse(MainApplication.getInstance().hadAgreen());
    // agreeSecretAPP answers through its Promise, which the harness reports as a single resolve
    // line.
    assertEquals(Collections.singletonList("resolve ZYAccountModule.agreeSecretAPP true"), app.call("ZYAccountModule.agreeSecretAPP []"));
    assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("SaveAgreen", Context.MODE_PRIVATE).getBoolean("Agreen", false));
    // Passes only if some receiver was registered for this action during or after the consent
    // call.
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("ZYITPushSDK.sendBroadcast")));
  }

  @Test
  public void hadAgreenReadsStoredConsent() {
    // Stored before the read so that hadAgreen sees the flag without any JS call.
    RuntimeEnvironment.getApplication().getSharedPreferences("SaveAgreen", Context.MODE_PRIVATE).edit().putBoolean("Agreen", true).commit();
    assertTrue(MainApplication.getInstance().hadAgreen());
  }
}

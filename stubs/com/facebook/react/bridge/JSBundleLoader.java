// Stand-in for React Native's JSBundleLoader: names where the JS bundle is loaded from (no JS engine runs here).
package com.facebook.react.bridge;

public class JSBundleLoader {
  private final String mSourceURL;

  private JSBundleLoader(String sourceURL) {
    mSourceURL = sourceURL;
  }

  public static JSBundleLoader createFileLoader(String fileName) {
    return new JSBundleLoader(fileName);
  }

  public static JSBundleLoader createAssetLoader(String assetUrl) {
    return new JSBundleLoader(assetUrl);
  }

  public String getSourceURL() {
    return mSourceURL;
  }
}

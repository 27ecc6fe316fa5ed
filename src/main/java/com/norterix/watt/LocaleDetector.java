/*
 * Exposes the device's current locale to JavaScript as the constant "locale" under the module name
 * LocaleDetector.
 */
package com.norterix.watt;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class LocaleDetector extends ReactContextBaseJavaModule {

  public LocaleDetector(ReactApplicationContext reactContext) {
      super(reactContext);
  }

  @Override
  public String getName() {
      return "LocaleDetector";
  }

  @Override
  public Map<String, Object> getConstants() {
      final Context context = getReactApplicationContext();
      final Locale locale = context.getResources().getConfiguration().locale;
      final Map<String, Object> constants = new HashMap<>();
      // Locale.toString() joins language and country with an underscore, e.g. "en_US", rather than
      // a hyphenated tag like "en-US".
      constants.put("locale", locale.toString());
      return constants;
  }
}

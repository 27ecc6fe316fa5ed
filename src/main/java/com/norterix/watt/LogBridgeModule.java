/*
 * Lets JavaScript write to the native log under the bridge name LogBridge: each method passes its
 * message straight to the ZYITWattLogger call of matching severity, with trace mapped to verbose.
 * The methods are asynchronous bridge calls returning nothing, so JS gets no confirmation.
 */
package com.norterix.watt;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.norterix.watt.log.ZYITWattLogger;

import javax.annotation.Nonnull;

@ReactModule(name = LogBridgeModule.NAME)
class LogBridgeModule extends ReactContextBaseJavaModule {
  public static final String NAME = "LogBridge";

  public LogBridgeModule(@Nonnull ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void trace(final String value) {
    ZYITWattLogger.v(value);
  }

  @ReactMethod
  public void debug(final String value) {
    ZYITWattLogger.d(value);
  }

  @ReactMethod
  public void info(final String value) {
    ZYITWattLogger.i(value);
  }

  /**
   * log has no level of its own and uses the info level, so log and info messages land
   * identically.
   */
  @ReactMethod
  public void log(final String value) {
    ZYITWattLogger.i(value);
  }

  @ReactMethod
  public void warn(final String value) {
    ZYITWattLogger.w(value);
  }

  @ReactMethod
  public void error(final String value) {
    ZYITWattLogger.e(value);
  }

  @Override
  public String getName() {
    return NAME;
  }
}

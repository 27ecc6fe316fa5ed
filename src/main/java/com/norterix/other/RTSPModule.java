/*
 * React Native native module; getName returns the key JavaScript uses to find it, and the class
 * adds no other methods.
 */
package com.norterix.other;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RTSPModule extends ReactContextBaseJavaModule {
    private String NAME ="RTSPModule";//模块名字
    public RTSPModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }


}

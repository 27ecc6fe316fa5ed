/*
 * React Native native module; getName returns the key JavaScript uses to find it, and the class
 * adds no other methods.
 */
package com.norterix.other;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class FotaModule extends ReactContextBaseJavaModule {
    private String NAME ="FotaModule";//模块名字
    public FotaModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }


}

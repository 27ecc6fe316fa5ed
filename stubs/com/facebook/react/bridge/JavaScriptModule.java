// Stand-in for React Native's JavaScriptModule: a JS-side interface called from Java.
package com.facebook.react.bridge;

public interface JavaScriptModule {}

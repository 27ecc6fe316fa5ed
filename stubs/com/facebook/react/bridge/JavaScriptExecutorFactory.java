// Stand-in for React Native's JavaScriptExecutorFactory (no JS engine here).
package com.facebook.react.bridge;

public interface JavaScriptExecutorFactory {}

// Stand-in for React Native's JSIModulePackage (no JSI here).
package com.facebook.react.bridge;

public interface JSIModulePackage {}

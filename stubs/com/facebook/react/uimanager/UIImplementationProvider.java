// Stand-in for React Native's UIImplementationProvider (no JS views are rendered here).
package com.facebook.react.uimanager;

public class UIImplementationProvider {}

// Stand-in for React Native's RedBoxHandler (developer support is off).
package com.facebook.react.devsupport.interfaces;

public interface RedBoxHandler {}

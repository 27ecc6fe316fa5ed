// Stand-in for React Native's LifecycleState of the React instance.
package com.facebook.react.common;

public enum LifecycleState {
  BEFORE_CREATE,
}

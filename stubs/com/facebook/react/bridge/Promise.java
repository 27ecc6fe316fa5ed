// Stand-in for React Native's bridge Promise: settled by a native method, answered to JS.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);
}

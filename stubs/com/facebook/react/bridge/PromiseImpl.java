// Stand-in for React Native's PromiseImpl: the first resolve or reject calls its callback, later ones are dropped.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
  private Callback mResolve;
  private Callback mReject;

  public PromiseImpl(Callback resolve, Callback reject) {
    mResolve = resolve;
    mReject = reject;
  }

  @Override
  public synchronized void resolve(Object value) {
    if (mResolve != null) mResolve.invoke(value);
    mResolve = mReject = null;
  }

  @Override
  public synchronized void reject(String code, String message) {
    if (mReject != null) {
      WritableNativeMap error = new WritableNativeMap();
      error.putString("code", code);
      error.putString("message", message);
      mReject.invoke(error);
    }
    mResolve = mReject = null;
  }
}

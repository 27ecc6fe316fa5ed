// Stand-in for Heytap push's result callback (the six-method form the app implements).
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String s);

    void onUnRegister(int code);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onError(int code, String s);

    void onSetPushTime(int code, String s);
}

/*
 * Singleton client that signs an app in through the remote open-login API with a tenant, app id,
 * secret and app token, then sends account and device-authorization requests. Init stores the
 * credentials on the shared instance and persists the app token. A background task then polls for
 * the phone key hash before calling open-login. The response stores the tokens, updates the login
 * state and reports to the caller. Init calls made within three seconds of each other are queued
 * and coordinated through waits and notifies on requestState. Each public request method sends at
 * once when the session is valid, and otherwise runs login2 first and sends from its callback.
 */
package com.alnolor.sdk;

import android.content.Context;

import com.alnolor.protocol.status.ValueHolder;
import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.AuthorityEntity;
import com.alnolor.sdk.entity.ZYUserToken;
import com.alnolor.sdk.utils.HttpRequestManager;
import com.alnolor.sdk.utils.JsonResultParser;

import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZYOpenAccountSDK extends ZYBaseSDK {
    private static final Logger logger3 = LoggerFactory.getLogger(ZYOpenAccountSDK.class);
    /**
     * The single shared instance, created once by getZYOpenAccountSDKInstance and never cleared
     * here, so every init call reconfigures the same object.
     */
    private static ZYOpenAccountSDK instance3;
    /**
     * App token from the latest init; the refresh paths reload it from preferences under
     * APP_TOKEN_KEY when appId is null.
     */
    private String appToken;
    private final String APP_TOKEN_KEY = "zy.zot.open.apptoken";
    /**
     * Wall-clock time of the last login started by init. It is volatile because queued init tasks
     * read and write it on executor threads while init itself runs on the caller's thread.
     */
    private volatile long lastInitTimeMillis;
    /**
     * Monitor and flag shared by queued init tasks and the login response: -1 means a queued task
     * waits for the response it triggered, 0 means none does; the first init creates it.
     */
    private ValueHolder requestState;

    private ZYOpenAccountSDK() {
        this(null);
    }

    /**
     * Keeps the context and gives the instance its own cached thread pool, which runs both the
     * queued init tasks and initInBackground.
     */
    private ZYOpenAccountSDK(Context context) {
        super(context);
        this.context = context;
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Creates the singleton under the class lock on first use; the context matters only on that
     * first call, and later contexts are ignored.
     */
    public static synchronized ZYOpenAccountSDK getZYOpenAccountSDKInstance(Context context) {
        if (instance3 == null) {
            instance3 = new ZYOpenAccountSDK(context);
        }
        return instance3;
    }

    /**
     * Passes a null zotDomain, which the full overload treats as keeping the current domain.
     */
    public static ZYOpenAccountSDK initZYOpenAccountSDK(Context context,
                                                        int tenantId,
                                                        final String appId,
                                                        String secret,
                                                        String appToken,
                                                        final ZYListener.getUserToken callback) {
        return initZYOpenAccountSDK(context, tenantId, appId, secret, appToken, null, callback);
    }

    /**
     * Synchronized on the class, so one caller at a time applies the settings and makes the time
     * check. The login itself runs on the executor in both branches, so this returns without
     * waiting for it.
     */
    public static synchronized ZYOpenAccountSDK initZYOpenAccountSDK(Context context,
                                                                     final int tenantId,
                                                                     final String appId,
                                                                     String secret,
                                                                     String appToken,
                                                                     String zotDomain,
                                                                     final ZYListener.getUserToken callback) {
        getZYOpenAccountSDKInstance(context);
        if (instance3.requestState == null) {
            instance3.requestState = new ValueHolder();
        }
        // The setters run only when the tenant, or a non-null domain, actually differs from the
        // stored one.
        if (instance3.tenantId != tenantId) {
            instance3.setTenantId(tenantId);
        }
        if (zotDomain != null && !zotDomain.equals(instance3.zotDomain)) {
            instance3.setZotDomain(zotDomain);
        }
        // The credentials are overwritten on every call, even a queued one, so a queued task logs
        // in with whatever the most recent init stored rather than with its own arguments.
        instance3.appSecret = secret;
        instance3.appId = appId;
        instance3.appToken = appToken;
        instance3.setAppIdAndSecret(appId, secret);
        // Persisting the app token lets the refresh paths restore it when appId is null.
        instance3.saveString(ZYOpenAccountSDK.instance3.APP_TOKEN_KEY, appToken);
        long currentTimeMillis = System.currentTimeMillis();
        // Example: an init at t=0 logs in directly; a second at t=1000 is queued; one at t=5000 is
        // more than 3000 ms after the last login start and logs in directly again.
        if (currentTimeMillis - instance3.lastInitTimeMillis <= 3000) {//3秒内多次调用init，做排队处理
            instance3.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // wait releases this lock, so the login response and other queued tasks
                        // can take it in the meantime.
                        synchronized (ZYOpenAccountSDK.instance3.requestState) {
                            if (System.currentTimeMillis() - ZYOpenAccountSDK.instance3.lastInitTimeMillis <= 2000) {//2秒内请求排队
                                // Waits up to two seconds for the earlier login; it ends early
                                // only if a notify on requestState arrives.
                                ZYOpenAccountSDK.instance3.requestState.wait(2000);
                                // If a login has succeeded by now, the caller gets the stored
                                // token and refresh token with code 200, posted on the handler,
                                // and no new request is made.
                                if (instance3.isSDKLogin()) {
                                    instance3.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ZYUserToken userToken = new ZYUserToken();
                                            userToken.setToken(instance3.getZotToken());
                                            userToken.setRefreshToken(instance3.getZotRefreshToken());
                                            if (callback != null) {
                                                callback.callBackUserToken(userToken, 200, "\u592a\u9891\u7e41init");
                                            }
                                        }
                                    });
                                    return;
                                }
                            }
                            ZYOpenAccountSDK.instance3.requestState.value = 0;
                            // Tracing the t=1000 example: after the two-second wait it is about
                            // t=3000, more than 2000 ms after t=0. If still not logged in, this
                            // task records the new time and starts its own login with the current
                            // stored credentials.
                            if (System.currentTimeMillis() - ZYOpenAccountSDK.instance3.lastInitTimeMillis > 2000) {
                                ZYOpenAccountSDK.instance3.lastInitTimeMillis = System.currentTimeMillis();
                                instance3.initInBackground(instance3.tenantId, instance3.appId, instance3.appSecret, instance3.appToken, callback);
                                // Setting -1 after queuing the login lets its response notify this
                                // task; without a response the wait lasts the full two seconds.
                                instance3.requestState.value = -1;
                                ZYOpenAccountSDK.instance3.requestState.wait(2000);
                            } else if (callback != null) {
                                callback.callBackUserToken(null, 0, "\u8c03\u7528init\u592a\u9891\u7e41");
                            }
                            // Clears the flag on every path, so a later response to this task's
                            // login notifies nobody.
                            ZYOpenAccountSDK.instance3.requestState.value = 0;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // No login started in the last three seconds: clear the flag so the response notifies
            // nobody, record the time, and log in with this call's own arguments.
            instance3.requestState.value = 0;
            instance3.lastInitTimeMillis = System.currentTimeMillis();
            instance3.initInBackground(tenantId, appId, secret, appToken, callback);
        }
        return instance3;
    }

    /**
     * Runs the whole login on the executor; the callback receives the parsed token on success, or
     * null with the server's code and message otherwise.
     */
    private void initInBackground(int tenantId, final String appId, final String appSecret, final String appToken, final ZYListener.getUserToken callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A private monitor used only to pause between key-hash checks; nothing notifies
                // it, so each wait lasts a full second unless interrupted.
                Object waitObj = new Object();
                synchronized (waitObj) {
                    // Marks the SDK as logged out before the attempt, so isSDKLogin stays false
                    // until this login's response succeeds.
                    setLoginState(false, 0, "\u91cd\u65b0init");
                    boolean waitPhoneKeyhash = true;
                    // tryTimes counts up from 1 and waits only while it is at most 3, so the key
                    // hash is checked at most four times over about three seconds; an exception
                    // ends the polling at once.
                    int tryTimes = 1;
                    do {
                        try {
                            if (getPhoneKeyhash() != null) {
                                waitPhoneKeyhash = false;
                            } else {
                                if (tryTimes <= 3) {
                                    tryTimes++;
                                    try {
                                        waitObj.wait(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    waitPhoneKeyhash = false;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            waitPhoneKeyhash = false;
                        }
                    } while (waitPhoneKeyhash);
                }
                // The login is sent whether or not a key hash was found.
                remoteApi.openLogin(tenantId, appId, appSecret, appToken, new HttpRequestManager.ResponseCallback() {
                    @Override
                    public void onResult(String response) {
                        // Wakes one thread waiting on requestState only if a queued task set -1,
                        // then clears the flag so a second response cannot notify again.
                        synchronized (requestState) {
                            if (instance3.requestState.value == -1) {
                                instance3.requestState.notify();
                                instance3.requestState.value = 0;
                            }
                        }
                        JsonResultParser.ParseResult parseResult = errorMessages.parseToken(response);
                        ZYUserToken userToken = null;
                        // Success needs both code 200 and a ZYUserToken payload; any other result
                        // stores no token and records the failure code and message as the login
                        // state.
                        if (parseResult.retCode == 200 && parseResult.payload instanceof ZYUserToken) {
                            userToken = (ZYUserToken) parseResult.payload;
                            sessionStartTime = System.currentTimeMillis();
                            setZotToken(userToken.getToken());
                            setZotRefreshToken(userToken.getRefreshToken());
                            setLoginState(true, 200, null);
                            // After a successful login the device list is requested with a null
                            // listener.
                            getDevListWithSomeAttrs(null);
                        } else {
                            setLoginState(false, parseResult.retCode, parseResult.errorMessage);
                        }
                        // The caller is told in both cases, with a null token on failure.
                        if (callback != null) {
                            callback.callBackUserToken(userToken, parseResult.retCode, parseResult.errorMessage);
                        }
                    }
                });
            }
        });
    }

    /**
     * Refreshes the session through the auto-login endpoint with the stored refresh token and
     * handles the reply as initInBackground does, but without the requestState notify.
     */
    private void refreshUserToken(final ZYListener.getUserToken callback) {
        String refreshToken = getZotRefreshToken();
        // When appId is null, as before any init on this instance, the three credentials and the
        // refresh token are read back from persisted storage.
        if (appId == null) {
            appId = getAppId();
            appToken = getPref(APP_TOKEN_KEY);
            appSecret = getSignSecret();
            refreshToken = getPref("zy.zot.refreshtoken");
        }
        remoteApi.openAutoLogin(appId, appSecret, appToken, refreshToken, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                JsonResultParser.ParseResult parseResult = errorMessages.parseToken(response);
                ZYUserToken userToken = null;
                if (parseResult.retCode == 200 && parseResult.payload instanceof ZYUserToken) {
                    userToken = (ZYUserToken) parseResult.payload;
                    sessionStartTime = System.currentTimeMillis();
                    setZotToken(userToken.getToken());
                    setZotRefreshToken(userToken.getRefreshToken());
                    setLoginState(true, 200, null);
                    getDevListWithSomeAttrs(null);
                } else {
                    setLoginState(false, parseResult.retCode, parseResult.errorMessage);
                }
                if (callback != null) {
                    callback.callBackUserToken(userToken, parseResult.retCode, parseResult.errorMessage);
                }
            }
        });
    }

    @Override
    protected void goRefreshToken(final ZYListener listener) {
        // Adapts the listener: under the loginStatus lock it wakes one thread waiting on
        // loginStatus when the value is -1, resets the value to 0, and passes the code and message
        // on.
        ZYListener.getUserToken callback = new ZYListener.getUserToken() {
            @Override
            public void callBackUserToken(ZYUserToken token, int retCode, String retMsg) {
                synchronized (loginStatus) {
                    if (loginStatus.value == -1) {
                        loginStatus.value = 0;
                        loginStatus.notify();
                    }
                    if (listener != null) {
                        listener.callBackRetcode(retCode, retMsg);
                    }
                }
            }
        };
        // From here on, the credential reload and the reply handling match refreshUserToken.
        String refreshToken = getZotRefreshToken();
        if (appId == null) {
            appId = getAppId();
            appToken = getPref(APP_TOKEN_KEY);
            appSecret = getSignSecret();
            refreshToken = getPref("zy.zot.refreshtoken");
        }
        remoteApi.openAutoLogin(appId, appSecret, appToken, refreshToken, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                JsonResultParser.ParseResult parseResult = errorMessages.parseToken(response);
                ZYUserToken userToken = null;
                if (parseResult.retCode == 200 && parseResult.payload instanceof ZYUserToken) {
                    userToken = (ZYUserToken) parseResult.payload;
                    sessionStartTime = System.currentTimeMillis();
                    setZotToken(userToken.getToken());
                    setZotRefreshToken(userToken.getRefreshToken());
                    setLoginState(true, 200, null);
                    getDevListWithSomeAttrs(null);
                } else {
                    setLoginState(false, parseResult.retCode, parseResult.errorMessage);
                }
                if (callback != null) {
                    callback.callBackUserToken(userToken, parseResult.retCode, parseResult.errorMessage);
                }
            }
        });
    }

    /**
     * 给企业app授权用户
     *
     * @param userId      想授权的用户ID
     * @param devId       被授权的设备ID
     * @param json_string 授权参数
     * @param listener    回调
     */
    public void openAuthorizeUser(final String userId, final String devId, final String json_string, final String extra
            , final ZYListener listener) {
        // With no valid session, login2 runs first and the request is sent from its callback
        // whatever retCode it reports, so the request goes out even when that login fails.
        if (isSessionValid()) {
            // devId is passed ahead of userId, the reverse of this method's parameter order.
            remoteApi.openAuthorizeUser(devId, userId, json_string, extra, listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int retCode, String msg) {
                    remoteApi.openAuthorizeUser(devId, userId, json_string, extra, listener);
                }
            });
        }
    }

    public void openAuthorizeUserForEntity(final String userId, final String devId, final AuthorityEntity authorityEntity,
                                           final String extra, final ZYListener listener) {
        // A null entity sends a null json_string.
        String json_string = null;
        if (authorityEntity != null) {
            // A share time of 0 is filled with the current epoch seconds, e.g. 1700000000123 ms
            // becomes 1700000000; this changes the caller's entity.
            if (authorityEntity.getShareTime() == 0) {
                authorityEntity.setShareTime(System.currentTimeMillis() / 1000);
            }
            json_string = authorityEntity.getJsonStrAuthorityDescription();
        }
        openAuthorizeUser(userId, devId, json_string, extra, listener);
    }

    /**
     * 查询用户信息
     *
     * @param callback 回调
     */
    public void openGetUserInfo(final ZYListener.getUserInfo callback) {
        // Same valid-session-or-login2 pattern as openAuthorizeUser.
        if (isSessionValid()) {
            remoteApi.getUserInfo(callback);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int retCode, String msg) {
                    remoteApi.getUserInfo(callback);
                }
            });
        }
    }

    /**
     * 查询授权用户列表
     */
    public void openGetUserList(final String filter, final ZYListener.getUserList callback) {
        // Delegates to getUserList2 with the filter unchanged.
        if (isSessionValid()) {
            remoteApi.getUserList2(filter, callback);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int retCode, String msg) {
                    remoteApi.getUserList2(filter, callback);
                }
            });
        }
    }

    public void openModifyAuthUser(final String userId, final String devId, final String json_string, final String extra,
                                   final ZYListener listener) {
        if (isSessionValid()) {
            // devId again goes ahead of userId, as in openAuthorizeUser.
            remoteApi.openModifyAuthUser(devId, userId, json_string, extra, listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int retCode, String msg) {
                    remoteApi.openModifyAuthUser(devId, userId, json_string, extra, listener);
                }
            });
        }
    }

    /**
     * Same share-time default and serialization as openAuthorizeUserForEntity, then sent through
     * openModifyAuthUser.
     */
    public void openModifyAuthUserForEntity(final String userId, final String devId, final AuthorityEntity authorityEntity,
                                            final String extra, final ZYListener listener) {
        String json_string = null;
        if (authorityEntity != null) {
            if (authorityEntity.getShareTime() == 0) {
                authorityEntity.setShareTime(System.currentTimeMillis() / 1000);
            }
            json_string = authorityEntity.getJsonStrAuthorityDescription();
        }
        openModifyAuthUser(userId, devId, json_string, extra, listener);
    }

    /**
     * 将设备移动到指定用户
     */
    public void openMoveDevToUser(final String devIds, final String toUserId, final ZYListener listener) {
        if (isSessionValid()) {
            // devIds is forwarded as one string, unchanged.
            remoteApi.openMoveDevToUser(devIds, toUserId, listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int retCode, String msg) {
                    remoteApi.openMoveDevToUser(devIds, toUserId, listener);
                }
            });
        }
    }

    public void openSetUserInfo(final String userAccount, final String devId, final String nickname, final String photoUrl, final String gender,
                                final String birthday, final String city, final String country,
                                final String stateProvince, final String language, final int time_zone, final String moreInfo, final ZYListener listener) {
        // All thirteen arguments are forwarded unchanged in both branches.
        if (isSessionValid()) {
            remoteApi.openSetUserInfo(userAccount, devId, nickname, photoUrl, gender, birthday, city, country,
                    stateProvince, language, time_zone, moreInfo, listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int retCode, String msg) {
                    remoteApi.openSetUserInfo(userAccount, devId, nickname, photoUrl, gender, birthday, city, country,
                            stateProvince, language, time_zone, moreInfo, listener);
                }
            });
        }
    }

    public void openUnAuthorizeUser(final String userId, final String devId, final ZYListener listener) {
        if (isSessionValid()) {
            // devId goes ahead of userId here too.
            remoteApi.openUnAuthorizeUser(devId, userId, listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int retCode, String msg) {
                    remoteApi.openUnAuthorizeUser(devId, userId, listener);
                }
            });
        }
    }

    public void openWechatRemovePublic(final ZYListener listener) {
        // Takes only the listener, yet still goes through login2 when the session is invalid.
        if (isSessionValid()) {
            remoteApi.openWechatRemovePublic(listener);
        } else {
            login2(new ZYListener() {
                @Override
                public void callBackRetcode(int retCode, String msg) {
                    remoteApi.openWechatRemovePublic(listener);
                }
            });
        }
    }
}

/*
 * Keeps the SDK-wide session: login state, token and refresh token, server addresses, the HTTP DNS
 * cache, and the device and authority maps, all backed by one SharedPreferences file. init sets
 * the static instance, creates the preferences, reads the saved zot, IOT and DNS settings, then
 * rebuilds the device and authority maps from the cached device list. Setters write through to
 * preferences, rebuild the URL strings and often copy the value onto the static instance when
 * called on another object. Device-facing send methods first run checkDeviceState, which checks
 * IOT client state, SDK login, cached online and expiry attributes and authority. They return its
 * error text, or else the result of the matching IOTClientManager call. Token refresh is driven by
 * login2 and the abstract goRefreshToken, keyed on the inherited sessionStartTime.
 */
package com.alnolor.sdk;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alnolor.client.ALNOLORClientStateListener;
import com.alnolor.sdk.dao.APConfigWifiListener;
import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.dao.ZYSDKLoginStateListener;
import com.alnolor.sdk.entity.AuthorityEntity;
import com.alnolor.sdk.entity.AuthorityEntity1;
import com.alnolor.sdk.entity.AuthorityEntity2;
import com.alnolor.sdk.entity.DeviceAttr;
import com.alnolor.sdk.entity.DeviceInfoEntity;
import com.alnolor.sdk.utils.JsonResultParser;
import com.alnolor.zy.event.ZYEventResponseListenerBase;
import com.alnolor.zy.event.ZYEventWithTargetType;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes;
import com.alnolor.protocol.status.Online;
import com.alnolor.protocol.status.ValueHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sdk实现类
 */
public abstract class ZYBaseSDK extends ZYBaseApiImpl {

    /**
     * Used only by init, to log a summary of the instance, its IOT server and its zot domain.
     */
    private static final Logger logger2 = LoggerFactory.getLogger(ZYBaseSDK.class);
    /**
     * Log tag for the android.util.Log warnings below, taken from the class's simple name.
     */
    private static final String tag = ZYBaseSDK.class.getSimpleName();

    /**此实例在init调用时初始化*/
	protected static ZYBaseSDK instance = null;

    /**SDK登录的状态*/
    private int loginState = -1;
    /** sdk TOKEN*/
    private String token = "";
    /** sdk usr*/
    protected String userId;
    /**sdk 刷新TOKEN*/
    private String refreshToken;
    /** openId*/
    private String openId;
    /**登录方式 */
    private String loginWay;
    /** appid*/
    protected String appId;
    /**appSecret*/
    protected String appSecret;

    //运行状态
    /**androidconext*/
    protected Context context;
    /**
     * Created lazily in login2 under a lock on this object, then used as the monitor that
     * serialises refresh decisions; login2 resets its value to 0 after starting a refresh.
     */
    protected ValueHolder loginStatus;
    /**
     * Nothing in this class assigns executor, yet login2 hands its deferred refresh check to it,
     * so it must be set before a login2 call lands in that branch.
     */
    protected ExecutorService executor;
    /**
     * Bound to the main looper, so login callbacks posted by setLoginState, and the AP config
     * callbacks handed on in startAPConfigWifi, run on the UI thread whatever thread triggered
     * them.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**域前缀*/
    private final String masterPath = "ZYMaster";
    /**
     * URL地址
     */
    protected final String dnsListPath = "app/dns/i/list";

    //公共数据
    /**zot服务器域名*/
    protected String zotDomain = "iot.vendor.example";
    /** dns列表域名DNS*/
    protected String dnsServerDomain = "iot.vendor.example";
    /** 域名DNS*/
    protected String dnsServerIp = "dns.vendor.example";
    /** dns端口 */
    protected int dnsServerPort = 9390;
    /** sdk 版本*/
    protected final String sdkVersion = "3.0.0";

    /**
     * zot端口
     */
    protected int zotPort = 9390;

    /**
     * sdk 租户ID
     */
    protected int tenantId = 1;

    /**
     * 用户ID appId
     */
    protected final String appIdKey = "zy.zot.appid";
    /**
     * appSecret
     */
    protected final String appSecretKey = "zy.zot.appsecret";
    /** 缓存*/
    private SharedPreferences prefs;
    /** devlist key*/
    private final String devsAuthorityKey = "zy.app.zot.devs_authority";
    /** httpdns key*/
    private final String dnsInfosKey = "zy.zot.dnsinfos";
    /**
     * Preference key for the epoch-millisecond time until which the stored DNS list is used;
     * fetchHttpDNSInfo serves the cache while the current time is not past it.
     */
    private final String dnsExpireKey = "zy.zot.dns.expiretimems";
    /**
     * Preference key under which setDNSKey persists the DNS key; getDNSKey reads it back lazily
     * when the field is still null.
     */
    private final String dnsKeyKey = "zy.zot.dnskey";
    /** dns域名服务器*/
    private final String dnsServerDomainKey = "zy.zot.dnsserverDomain";
    /** dns地址*/
    private final String dnsServerIpKey = "zy.zot.dnsserverIP";
    /** dns端口*/
    private final String dnsServerPortKey = "zy.zot.dnsserverPort";
    /** iot地址*/
    private final String iotServerKey = "zy.iot.server";
    /** zot地址*/
    private final String zotServerKey = "zy.zot.server";
    /** zot端口*/
    private final String zotServerPortKey = "zy.zot.server.port";
    /** 租户id*/
    private final String tenantIdKey = "zy.zot.tenantId";

    /** sdk刷新TOKEN*/
    protected final String refreshTokenKey = "zy.zot.refreshtoken";
    /** openId*/
    protected final String openIdKey = "zy.zot.openid";
    /** 登录方式*/
    protected final String loginWayKey = "zy.zot.loginway";
    /** 手机keyhash*/
    private final String phoneKeyhashKey = "zy.zot.phonekeyhash";


    /**devices HashMap*/
    protected HashMap<String, DeviceInfoEntity>  devices = new HashMap<String, DeviceInfoEntity>();
    /**authorities HashMap*/
    protected HashMap<String, ArrayList<AuthorityEntity>> authorities = new HashMap<String, ArrayList<AuthorityEntity>>();
    /**键值对 HashMap*/
    protected HashMap<String, DeviceAttr> devAttrs = new HashMap<String, DeviceAttr>();
    private String zotUrlBaseStr;
    /**
     * Switches between the DNS list URL and the master URL depending on which getDNSUrlBaseStr or
     * the DNS setters built last.
     */
    private String dnsUrlBaseStr;
    /**
     * Cached phone keyhash: getPhoneKeyhash refreshes it from the IOT manager and falls back to
     * the stored preference.
     */
    private String phoneKeyhash;
    /**
     * Shared throttle clock for both refreshDevList and refreshDevAttrs. A call to either one
     * within devListIntervalMs suppresses the other as well.
     */
    private long lastDevListTime = 0;
    /**
     * Minimum gap in milliseconds between two server refreshes. For example, refreshes at t=0 and
     * t=5000 mean the second is skipped, while one at t=12000 goes through.
     */
    private final int devListIntervalMs = 12000;
    /**
     * Loaded lazily from preferences by getDNSKey, and changed by setDNSKey, which also
     * invalidates the DNS cache.
     */
    private String dnsKey;

    /**
     * Set in init, or created on demand by ensureIotClient. Listener and state methods log and
     * return a default when it is still null.
     */
    private IOTClientManager iotClientManager;

    /**
     * Runs init immediately with the given context.
     */
    protected ZYBaseSDK(Context context) {
        this(true, context);
    }
    /**
     * @param context 上下文
     */
    protected ZYBaseSDK(boolean initInConstructor, Context context) {
        // With false, a subclass has to call init itself before using anything that reads prefs,
        // because prefs, the URLs and the device maps are only set up there.
        if (initInConstructor) {
            init(context);
        }
    }

    /** sdk 登录成功的监听*/
	private ZYSDKLoginStateListener loginStateListener;

    /**
     * 异或转换：key为30位时按明文处理并输出hex，否则先hex解码再输出字符串
     */
    protected static String xorTransform(String strOrg, String key) {
        // With a 30-character key, the key's bytes are XORed with strOrg repeated cyclically and
        // the result is returned as hex. With any other key, the key is first hex-decoded, XORed
        // the same way and returned as a String. getSignSecret uses the second form to turn a
        // stored hex secret back into text.
        try {
            // The key's length alone picks the direction: exactly 30 characters means plain text
            // in, hex out.
            boolean isUserString = key.length() == 30;
            char[] orgChars = strOrg.toCharArray();
            int orgLen = orgChars.length;
            // For the hex branch the decoded byte count, not the character count, sets the output
            // length; a 60-digit hex key yields 30 bytes.
            byte[] bsKey = isUserString ? key.getBytes()
                    : com.alnolor.sdk.fota.FotaCodec.hexDecode(key);
            int keyLen = bsKey.length;
            // The output is always as long as the key bytes, whatever strOrg's length. For
            // example, strOrg "ab" with a 30-byte key gives 30 bytes, or 60 hex characters.
            byte[] bsOut = new byte[keyLen];

            // strOrg is cycled with i % orgLen. An empty strOrg makes the modulo throw
            // ArithmeticException, which the catch below turns into returning the key unchanged.
            for (int i = 0; i < keyLen; ++i) {
                // Casting the char to byte keeps only its low 8 bits, so characters above 0xFF
                // lose their high byte before the XOR.
                byte chOrg = (byte) orgChars[i % orgLen];
                bsOut[i] = (byte) (chOrg ^ bsKey[i]);
            }
            // new String(bsOut) uses the platform default charset to turn the XORed bytes back
            // into text.
            return isUserString ? com.alnolor.sdk.fota.FotaCodec.hexEncode(bsOut) : new String(bsOut);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a bad hex key or empty input, returns the key itself so callers
            // always get a non-null string back for a non-null key.
            return key;
        }
    }
    /** sdk 登录*/
    @Override
    protected final boolean login2(ZYListener callbackListener) {
        // Creating the lock object under this object's monitor stops two threads from each
        // creating their own ValueHolder and so locking on different monitors.
        synchronized (this) {
            if (loginStatus == null) {
                loginStatus = new ValueHolder();
            }
        }
        // needLogin stays true if anything below throws, which suppresses the 200 callback at the
        // end of the method.
        boolean needLogin = false;
        try {
            synchronized (loginStatus) {
                needLogin = true;
                long now = System.currentTimeMillis();
                // Three cases. If a refresh started less than 3000 ms ago and the session is older
                // than 876000 ms, the check is deferred to the executor. If the session is merely
                // stale, a refresh starts now. If the session is fresh, no refresh happens and a
                // 200 callback follows. The method returns false on every path.
                if (now - lastRefreshAttempt < 3000 && now - sessionStartTime > 876000) {
                    // 刚发起过刷新，在线程池中等待刷新结果后再回调
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                synchronized (loginStatus) {
                                    long now1 = System.currentTimeMillis();
                                    // If the recent refresh has since succeeded, the session clock
                                    // is reset and the listener gets 0. The reset happens only
                                    // when a listener was passed.
                                    if (now1 - lastRefreshAttempt < 3000 && isSDKLogin()) {
                                        //已经登录过了
                                        if (callbackListener != null) {
                                            sessionStartTime = now1;
                                            callbackListener.callBackRetcode(0, null);
                                        }
                                        return;
                                    }
                                    // The value is reset before and after the decision, so the
                                    // holder reads 0 once this task has finished.
                                    loginStatus.value = 0;
                                    long now2 = System.currentTimeMillis();
                                    // A second refresh is allowed only when more than 2000 ms have
                                    // passed since the last attempt and the session is still older
                                    // than 876000 ms; otherwise the caller is told 200 without
                                    // refreshing.
                                    if (now2 - lastRefreshAttempt > 2000 && now2 - sessionStartTime > 876000) {
                                        // The attempt time is recorded before goRefreshToken so
                                        // that concurrent login2 calls see a refresh in flight and
                                        // take the deferred path.
                                        lastRefreshAttempt = System.currentTimeMillis();
                                        goRefreshToken(callbackListener);
                                    } else {
                                        if (callbackListener != null) {
                                            callbackListener.callBackRetcode(200, null);
                                        }
                                    }
                                    loginStatus.value = 0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (now - sessionStartTime > 876000) {
                    // Same ordering as in the task: the timestamp first, then the subclass
                    // refresh, which is given the caller's listener to answer.
                    lastRefreshAttempt = System.currentTimeMillis();
                    goRefreshToken(callbackListener);
                    loginStatus.value = 0;
                } else {
                    // A fresh session needs no refresh, so the 200 callback below fires right
                    // away, outside the lock.
                    needLogin = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener only hears 200 here when no refresh was started; in the refresh paths the
        // callback comes from goRefreshToken or the executor task.
        if (callbackListener != null && !needLogin) {
            callbackListener.callBackRetcode(200, null);
        }
        return false;
    }

    /**
     * 刷新TOKEN
     * @param listener sdk接口
     */
    protected abstract void goRefreshToken(ZYListener listener);

    /**
     * sdk是否已登录
     * @return
     */
	public boolean isSDKLogin() {
        // loginState starts at -1, is 1 after success, 0 after an ordinary failure and -2 after a
        // token-invalidating code, so only a success counts as logged in.
        return this.loginState > 0;
    }

    /**
     * Epoch millisecond time of the latest refresh started by login2. It is compared against the
     * 2000 and 3000 ms windows there.
     */
    private long lastRefreshAttempt;

	/**
	 * Must run before almost every other method: it sets the static instance, preferences, the zot
	 * URL, the IOT manager, DNS settings, app credentials and the cached devices.
	 */
	protected final void init(Context context) {
        // Assigned first, because ZyCloudApi.getInstance and updateZotUrl, which writes
        // instance.zotUrlBaseStr, both read the static instance.
        instance = this;
        if (context != null) {
            this.context = context;
            this.context = context;
        }

        this.errorMessages = JsonResultParser.getInstance();
        this.remoteApi = ZyCloudApi.getInstance(instance);

        // Creates prefs and so has to precede every prefs read below; it also applies saved
        // tenant, port and domain and builds zotUrlBaseStr.
        initZotServerInfo();
        // A null here, when no IOT server was ever saved through setIOTServer, is passed on to
        // IOTClientManager.getInstance as is.
        String iotSer = prefs.getString(iotServerKey, null);
        //初始化
        iotClientManager = IOTClientManager.getInstance(context, iotSer);

        // Each stored DNS setting overrides the field only if it was saved; otherwise the current
        // field value is passed as the default and kept.
        dnsServerDomain = prefs.getString(dnsServerDomainKey, dnsServerDomain);
        dnsServerIp = prefs.getString(dnsServerIpKey, dnsServerIp);
        dnsServerPort = prefs.getInt(dnsServerPortKey, dnsServerPort);

        // Credentials from preferences replace any appId or appSecret already held, because the
        // current fields serve only as defaults.
        appId = prefs.getString(appIdKey, appId);
        appSecret = prefs.getString(appSecretKey, appSecret);

        // Runs last, so loading can use the restored userId as a fallback and fill the authorities
        // map through addAuthority.
        loadDevices();

        logger2.warn("20230727 ...base="+this+",instance="+instance+
                " iot="+iotSer+",zot="+zotDomain +",context:"+context);
    }

    /** 读取本地保存的zot服务器信息 */
    private void initZotServerInfo() {
        // Preferences are opened once, under the name "alnolor.sdk" in private mode; a failure is
        // only logged and leaves prefs null, which the rest of the class checks for.
        if (prefs == null) {
            try {
                this.prefs = context
                        .getSharedPreferences("alnolor.sdk",Context.MODE_PRIVATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (prefs != null) {
            // A stored 0 or blank value means "never saved", so the compiled-in defaults stay. For
            // example, an unset port reads 0 and zotPort stays 9390.
            int port = prefs.getInt(zotServerPortKey, 0);
            int tid = prefs.getInt(tenantIdKey, 0);
            String server = prefs.getString(zotServerKey, null);
            if (tid != 0) {
                tenantId = tid;
            }
            if (port != 0) {
                zotPort = port;
            }
            // The domain string is taken as stored, so a ';'-separated host list saved through
            // setZotDomain comes back as a list.
            if (server != null && server.trim().length() > 0) {
                zotDomain = server;
            }
        }
        // Rebuilt even when nothing was loaded, so zotUrlBaseStr is never null after init.
        updateZotUrl();
        try {
            // The log call is wrapped so that a failure while building the message cannot abort
            // initialisation.
            Log.w(tag, "20230727 debug: initZotServerInfo.tid:" + tenantId + ", zot:" + zotDomain + ", url:"
                    + zotUrlBaseStr + ", sdk:" + instance + ", this:" + this + " , context:" + context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Returns null when preferences are not open yet, when the key is absent, or when reading
	 * fails, for example because the stored value has another type.
	 */
	protected final String getPref(String name) {
        if (prefs != null) {
            try {
                return this.prefs.getString(name, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * commit writes synchronously on the calling thread. When prefs is still null the value is
     * dropped without notice, so nothing is persisted before init.
     */
    protected final void saveString(String name, String value) {
    	if (prefs != null) {
            try {
                final SharedPreferences.Editor edit = prefs.edit();
                edit.putString(name, value);
                edit.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The token lives only in memory: setZotToken never writes it to preferences, so it has to be
     * set again after the process restarts.
     */
    @Override
    public String getZotToken() {
        return token;
    }
    /**
     * Same write-through pattern as saveString, for integer settings such as ports and the tenant
     * id.
     */
    private void saveInt(String name, int value) {
        if (prefs != null) {
            try {
                final SharedPreferences.Editor edit = prefs.edit();
                edit.putInt(name,value);
                edit.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Long counterpart of saveString; it commits synchronously and does nothing while prefs is
     * null.
     */
    private void saveLong(String name, long value) {
        if (prefs != null) {
            try {
                final SharedPreferences.Editor edit = prefs.edit();
                edit.putLong(name,value);
                edit.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A blank or null token marks the SDK as logged out with code 202; a non-blank token does not
     * mark it logged in, which is left to setLoginState callers.
     */
    @Override
    public void setZotToken(String token) {
        this.token = token;
        if (token == null || token.trim().length() == 0) {
            setLoginState(false, 202, "token is null");
        }
    }

    /**
     * Codes 304 and 313 also wipe every cached authority, so later permission checks see no bound
     * devices until the list is fetched again.
     */
    protected final void setLoginState(boolean success, int resultCode, String message) {
        if (resultCode == 304 || resultCode == 313) {
            clearAuthorities();
        }
        // Codes 304, 313, 255 and 329 count as token-invalidating and later set loginState to -2,
        // which shouldToLogin reports as needing a fresh login.
        boolean tokenInvalid = resultCode == 304 || resultCode == 313 || resultCode == 255 || resultCode == 329;
        // Relational operators bind tighter than !=, so this reads (loginState > 0) != success. A
        // callback fires on the first state, on any change, or on every token-invalidating code.
        // For example, state 1 with success and code 200 fires nothing, while state 1 with failure
        // and code 0 moves to 0 and fires sdkLoginFailure.
        boolean needCallback = loginState == -1 || loginState > 0 != success || tokenInvalid;
        if (needCallback) {
            // The state is changed synchronously, before the posted callback runs, so isSDKLogin
            // already reflects it while the listener is still queued.
            this.loginState = success ? 1 : (tokenInvalid ? -2 : 0);
            // Copying onto the static instance keeps isSDKLogin and checkSdkLogin consistent when
            // they are called through the other object.
            instance.loginState = this.loginState;
            // The listener is read when the runnable runs, not when it is posted, so a listener
            // set in between receives the event.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        if (loginStateListener != null) {
                            // 转到UI线程，用户无需判断哪个线程
                            loginStateListener.sdkLoginSuccess();
                        }
                    } else {
                        if (loginStateListener != null) {
                            loginStateListener.sdkLoginFailure(resultCode, message);
                        }
                    }
                }
            });
        }
    }

    /**
     * 根据服务器返回码更新登录状态
     */
    protected final void handleLoginCode(int resultCode) {
        // Only codes 200, 203, 304 and -20000 change the state. Any other code returns without
        // touching loginState.
        boolean success = false;
        // For 203 the session clock is set to 1 so login2 sees a session far older than 876000 ms
        // and starts goRefreshToken without a listener; execution then falls through and returns,
        // because 203 matches none of the later cases.
        if (resultCode == 203) {
            setLoginState(false, resultCode, "SDK token失效");
            sessionStartTime = 1L;
            login2(null);
        }
        String message;
        // 304 counts as a failure with its own message; setLoginState then clears authorities and
        // sets the state to -2.
        if (resultCode == 304) {
            message = "异地登录，SDK token失效，请重新init";
        } else {
            if (resultCode != 200) {
                // -20000 is reported as a plain failure with state 0, because it is not one of the
                // token-invalidating codes.
                if (resultCode == -20000) {
                    setLoginState(false, -20000, "用户已注销，请切换用户登录，或重新注册");
                }
                return;
            }
            success = true;
            message = "SDK token效";
        }
        setLoginState(success, resultCode, message);
    }

    /**
     * Drops every keyhash-to-authority list; the devices map is left untouched.
     */
    protected final void clearAuthorities() {
        authorities.clear();
    }

    /**
     * Used before BLE operations: it requires SDK login, resolves a full or 5-character keyhash
     * against the authorities, then runs the device and authority checks without requiring an IOT
     * connection or the device to be online. It returns null when the operation may proceed,
     * otherwise the error text.
     */
    public String checkAuthorityValidForBleDevApi(String keyhash) {
        String ret = checkSdkLogin();
        if (ret != null) {
            return ret;
        }
        if (keyhash == null) {
            return ("keyhash is null");
        }
        String keyhashFull = getKeyhashFromList(keyhash);
        if (keyhashFull == null) {
            // An unknown keyhash triggers a throttled device-list fetch, so a newly bound device
            // can pass on a later call even though this one fails.
            refreshDevList();
            return ("无权限（未绑定该设备）");
        }

        ret = checkDeviceState(keyhashFull, false, false);

        return ret;
    }

	public String getAppId() {
        return appId;
    }

	public String getAppSecret() {
        return appSecret;
    }

    private static boolean isValidIp(String sip) {
        String ipRegex = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        Pattern pattern = Pattern.compile(ipRegex);
        Matcher matcher = pattern.matcher(sip);
        return matcher.matches();
    }
    /**
     * The lookahead limits the whole name to 3-255 characters. Every label starts with a letter or
     * digit and is at most 63 characters, and at least one dot is required, so "a.b" matches and
     * "localhost" does not.
     */
    private static boolean isValidDomain(final String domain) {
        String domainRegex = "^(?=^.{3,255}$)[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+$";
        Pattern pattern = Pattern.compile(domainRegex);
        Matcher matcher = pattern.matcher(domain);
        return matcher.matches();
    }
    /**
     * 更新zot服务器
     * @param zotDomain
     */
    @Override
    public void setZotDomain(String zotDomain) {
        // Values of three characters or fewer, blank values and the current value are ignored. The
        // accepted string may hold several hosts separated by ';', resolved later by
        // pickServerHost.
        if ((zotDomain != null && zotDomain.trim().length() > 0 && !zotDomain.equals(this.zotDomain) && zotDomain.length() > 3)) {
            Log.w(tag, "20230727 debug: setZotDomain:"+zotDomain+"<==="+this.zotDomain +", this:" + this + " , context:" + context);
            this.zotDomain = zotDomain;
            // When called on an object other than the static instance, the instance gets the same
            // domain; inside that nested call equals(instance) compares the instance with itself,
            // so the forwarding stops there.
            if (!equals(instance))
                instance.setZotDomain(this.zotDomain);
            // Saved under the zot server key, which initZotServerInfo reads on the next init.
            saveString(zotServerKey, zotDomain);
            updateZotUrl();
        }
    }

    /**
     * The host is drawn once per rebuild, so all requests share one host from a ';' list until the
     * domain or port changes. Because it writes through instance, the static instance must already
     * be set.
     */
    private void updateZotUrl() {
        this.zotUrlBaseStr = "http://" + pickServerHost(this.zotDomain) + ":" + zotPort + "/newton/" ;
        instance.zotUrlBaseStr = this.zotUrlBaseStr;
    }

    /**
     * 更新zot端口
     * @param serverPort
     */
    @Override
    public void setZotPort(int serverPort) {
        // Any different value is accepted and persisted without a range check. It is mirrored to
        // the static instance the same way setZotDomain is.
        if (serverPort != this.zotPort) {
            this.zotPort = serverPort;
            if (!equals(instance))
                instance.setZotPort(serverPort);
            saveInt(zotServerPortKey, zotPort);
            updateZotUrl();
        }
    }
    /**
     * 设置租户id
     */
    @Override
    public void setTenantId(int tenantId2) {
        // Unlike domain and port, the tenant id is not copied onto the static instance and does
        // not touch any URL.
        if(tenantId2 != tenantId){
            this.tenantId = tenantId2;
            saveInt(tenantIdKey, tenantId2 );
        }

    }

    @Override
	public int getZotTenantId() {
        return tenantId;
    }

    /**
     * 云端域名
     */
    @Override
    public String getZotServer() {
        // pickServerHost runs again here, so with several hosts the returned name can differ from
        // the host inside zotUrlBaseStr.
        return pickServerHost(this.zotDomain);
    }

    /**
     * Splits a ';' list and picks (int)(random*11) % len. The draw gives 0..10, so with 3 hosts
     * indices 0 and 1 each come up 4 times in 11 and index 2 three times. A pick shorter than 3
     * characters is replaced by the first host longer than 3. Input without ';' is returned
     * unchanged.
     */
    private static String pickServerHost(String zotServer0) {
        String newZotServer = zotServer0;
        if(zotServer0 != null && zotServer0.contains(";")){
            // String.split drops trailing empty strings, so "a.com;" yields one host while
            // "a.com;;b.com" keeps the empty middle entry, which the length check below then
            // skips.
            String[] hosts = zotServer0.split(";");
            int len = hosts.length;
            if(len> 0){
                int index = (int)(Math.random()*11 ) % len;//多个地址时随机选取
                newZotServer = hosts[index];
                // Exactly three characters is kept if drawn but is never chosen as a replacement,
                // because the loop needs more than 3. If no host qualifies, the short pick is
                // kept.
                if(newZotServer.length()<3){
                    for(int j=0; j< len; j++){
                        if(hosts[j].length() > 3) {
                            newZotServer = hosts[j];
                            break;
                        }
                    }
                }
            }
        }
        return newZotServer;
    }

    @Override
	public String getZotUrlBaseStr() {

        // Null until init or updateZotUrl has run; callers build request URLs on top of this base.
        return  zotUrlBaseStr;
    }

    @Override
	public String getZotRefreshToken() {
        // Loaded lazily from preferences the first time, and returned as "" rather than null when
        // none is stored.
        if (refreshToken == null) {
            if (prefs != null) {
                refreshToken = prefs.getString(refreshTokenKey, null);
            }
        }
        return refreshToken == null ? "" : refreshToken;
    }

	public String getZotUserId() {
        return this.userId;
    }

    @Override
	public void setZotRefreshToken(String refreshToken) {
        // Blank values are ignored, so a refresh token is never cleared through this method; a new
        // value is stored in memory, on the static instance and in preferences, and isSave only
        // feeds the log line.
        boolean isSave = false;
        if (refreshToken != null && refreshToken.trim().length() != 0) {
            if (!refreshToken.equals(this.refreshToken)) {
                isSave = true;
                this.refreshToken = refreshToken;
                if (!equals(instance))
                	instance.refreshToken = refreshToken;
                saveString(refreshTokenKey, refreshToken);
            }
        }
        Log.w(tag, "20230727 debug: setZotRefreshToken.save:"+isSave);
    }

    /**
     * Creates the manager if needed, then passes the client info for the given id and the state
     * listener.
     */
    public void setIOTClient(String iotInfo,ALNOLORClientStateListener iotClientStateListener,int clientId){
        ensureIotClient();
        iotClientManager.setIOTClientInfo(clientId,iotInfo);
        iotClientManager.setClientStateListener(iotClientStateListener);
    }

    /**
     * Returns 0 when no manager exists. checkDeviceState and the transmit methods accept only
     * states 1 and 3.
     */
    public int getIOTClientState() {
        if (iotClientManager != null) {
            return this.iotClientManager.getClientState();
        }
        Log.w(tag,"please init iot .");
        return 0;
    }

    /**
     * ensureIotClient runs first, so the manager exists before the size is read.
     */
    public int getIOTHexTypeSize(){
        ensureIotClient();
        return iotClientManager.getHexTypeSize();
    }

    /**
     * Like the getter, this creates the manager first if init has not done so.
     */
    public void setIOTHexTypeSize(int iotHexTypeSize){
        ensureIotClient();
        iotClientManager.setHexTypeSize(iotHexTypeSize);
    }

    /**
     * The manager is created even when the address is rejected. Only non-blank values longer than
     * 3 characters are persisted and applied, and init passes the persisted value to
     * IOTClientManager.getInstance next time.
     */
    public void setIOTServer(String iotServer) {
        ensureIotClient();
        if (iotServer != null && iotServer.trim().length() > 0 && iotServer.length() > 3) {
            saveString(iotServerKey, iotServer);
            iotClientManager.setIOTServers(iotServer);
        }
    }

    /**
     * Unlike the setters, this does not call ensureIotClient, so it needs init or an earlier IOT
     * call to have created the manager.
     */
    public String getIOTServers(){

        return iotClientManager.getIOTServers();
    }

    public void setIOTClientStateListener(ALNOLORClientStateListener iotClientStateListener){
        ensureIotClient();
        iotClientManager.setClientStateListener(iotClientStateListener);
    }

    /**
     * A manager created here gets a null server address, so setIOTServer or a saved address has to
     * supply one later.
     */
    private void ensureIotClient(){
        if(this. iotClientManager==null) {
            this.iotClientManager = IOTClientManager.getInstance(context, null);
        }

        String existingIot = iotClientManager !=null ? iotClientManager.getIOTServers():null;
        if(iotClientManager==null && (existingIot==null ||existingIot.trim().length()==0
                ||!existingIot.contains("."))){
            Log.w(tag,"please set iot server address");
        }
    }

    /**
     * An empty or null ssid changes nothing. Otherwise the same ssid is stored as both the device
     * and the connected SSID, and the password is stored as given, even null.
     */
    public void setDevAPInfo(String ssid,String pwd){
        ApConfigManager apConfigManager = ApConfigManager.getInstance(this.context);
        if(ssid !=null && ssid.length()>0 ){
            apConfigManager.deviceSsid = ssid;
            apConfigManager.connectedSsid = ssid;
            apConfigManager.apPassword = pwd;
        }
    }

    /**
     * Reads from the shared ApConfigManager for this context, so it reflects whatever setDevAPInfo
     * or the running config last stored.
     */
    public String getDevAPInfoSSID(){
        ApConfigManager apConfigManager = ApConfigManager.getInstance(this.context);
        return apConfigManager.deviceSsid;
    }

    public String getDevAPInfoPwd(){
        ApConfigManager apConfigManager = ApConfigManager.getInstance(this.context);
        return apConfigManager.apPassword;
    }

    /**
     * Shorthand that turns on automatic IOT authentication after AP configuration.
     */
    public void startAPConfigWifi(String ssid,String pwd,APConfigWifiListener listener){
        boolean autoAuthenticateToIOT = true;
        startAPConfigWifi(ssid,pwd,autoAuthenticateToIOT,listener);
    }

    /**
     * Arms the shared ApConfigManager: it sets the listener, main-thread handler and flags, scans,
     * optionally takes a Wi-Fi lock, registers the broadcast receiver once, reports code 20 and
     * starts the connect thread once. Credentials are then sent even if any setup step threw.
     */
    public void startAPConfigWifi(String ssid,String pwd,boolean autoAuthenticateToIOT, APConfigWifiListener listener){
        ApConfigManager apConfigManager = ApConfigManager.getInstance(this.context);
        apConfigManager.listener = listener;
        apConfigManager.callbackHandler = this.handler;
        try {
            apConfigManager.enabled = autoAuthenticateToIOT;
            apConfigManager.started = true;
            // Zeroing the last scan time makes the manager treat the next scan as due immediately.
            apConfigManager.lastScanTime = 0L;
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < apConfigManager.wifiAdmin.getWifiList().size(); i++) {
                String scanSsid = apConfigManager.wifiAdmin.getWifiList().get(i).SSID;
                ScanResult result = apConfigManager.wifiAdmin.getWifiList().get(i);
                buffer.append(result.SSID + "=" + result.BSSID);
                buffer.append("\t");
            }
            // The device SSID searched for is the one stored by setDevAPInfo, not the ssid
            // argument, which is only used in sendWifiCredentials.
            apConfigManager.findWifiInScanList(apConfigManager.deviceSsid);
            apConfigManager.wifiAdmin.openWifi();
            apConfigManager.wifiAdmin.startScan();
            apConfigManager.stopConfig();
            // The Wi-Fi lock is only created and acquired below API level 29.
            if (Build.VERSION.SDK_INT < 29) {
                apConfigManager.wifiAdmin.creatWifiLock("ZYITAPWifiConfig", 2);
                apConfigManager.wifiAdmin.acquireWifiLock();
            }
            // The flag keeps repeated starts from registering the same receiver twice; it listens
            // for connectivity, scan-result, network-state, Wi-Fi-state and supplicant-state
            // broadcasts.
            if (!apConfigManager.receiverRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                filter.addAction("android.net.wifi.SCAN_RESULTS");
                filter.addAction("android.net.wifi.STATE_CHANGE");
                filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
                apConfigManager.context.registerReceiver(apConfigManager.wifiReceiver, filter);
                apConfigManager.receiverRegistered = true;
            }
            apConfigManager.state = 1;
            apConfigManager.wifiAdmin.updateWifiInfo();
            apConfigManager.started = true;
            // Code 20 carries the localized start message, with a fixed Chinese text when the
            // manager has no context.
            apConfigManager.notifyResult(20,
                    apConfigManager.context != null ? apConfigManager.context.getString(R.string.configwifi_ap_start)
                    : "开始热点配网");
            // Only one connect thread is ever started per manager; later starts reuse the running
            // one.
            if (apConfigManager.connectThread == null) {
                apConfigManager.connectThread = apConfigManager.new WifiConnectThread();
                apConfigManager.connectThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(apConfigManager.logTag, "请输入可搜索到的有效的WIFI信息");
        }
        apConfigManager.sendWifiCredentials(ssid,pwd);
    }

    /**
     * Delegates to the shared manager for this context.
     */
    public void stopAPConfigWifi(){
        ApConfigManager apConfigManager = ApConfigManager.getInstance(this.context);
        apConfigManager.stopConfig();
    }

    /**
     * Every call rebuilds the URL. With useIP true the DNS list URL on dnsServerIp is always
     * returned. With false, the result alternates: the first call builds the list URL, sees the
     * list path and returns the master URL; the next sees no list path and returns the list URL
     * again.
     */
    public String getDNSUrlBaseStr(boolean useIP) {
        if (this.dnsUrlBaseStr == null && prefs != null) {
            updateDnsListUrl(useIP);
        }
        if (!useIP && dnsUrlBaseStr.contains(dnsListPath)) {
            updateMasterUrl(useIP);
        } else {
            updateDnsListUrl(useIP);
        }

        return dnsUrlBaseStr;
    }

	/**
	 * Built from the DNS server domain, never the IP, and falls back to port 9390 when
	 * dnsServerPort is not positive.
	 */
	public String getNewFMSNewtonBaseUrlWithDNSDomain() {
        return "http://" + dnsServerDomain + ":"
                + (dnsServerPort <= 0 ? 9390 : dnsServerPort)
                + "/fms/newton/";
    }

    /**
     * The master URL takes its port from zotPort, not dnsServerPort, and ends with the ZYMaster
     * prefix.
     */
    private void updateMasterUrl(boolean useIP) {
        dnsUrlBaseStr = "http://" + (useIP ? dnsServerIp : dnsServerDomain) + ":"
                + (zotPort <= 0 ? 9390 : zotPort) + "/" + masterPath + "/";
    }

    /**
     * The list URL uses dnsServerPort, with 9390 when that is not positive, followed by the fixed
     * list path.
     */
    private void updateDnsListUrl(boolean useIP) {
        dnsUrlBaseStr = "http://" + (useIP ? dnsServerIp : dnsServerDomain) + ":"
                + (dnsServerPort <= 0 ? 9390 : dnsServerPort) + "/" + dnsListPath;
    }

    /**
     * Uses the stored DNS key, which may be null if none was ever set.
     */
    @Override
    public void getHttpDNSInfo(ZYListener.getHttpDNSInfoList listener) {
        getHttpDNSInfoByAppId(getDNSKey(), listener);
    }

    /**
     * Setting the key first can invalidate the cache when the key changes, so the fetch below then
     * goes to the server.
     */
    @Override
    public void getHttpDNSInfoByAppId(String dnsKey, ZYListener.getHttpDNSInfoList listener) {
        setDNSKey(dnsKey);
        fetchHttpDNSInfo(null, dnsKey, listener);
    }

    /**
     * The company code replaces the DNS key; the stored key and the cache marker are left alone.
     */
    @Override
    public void getHttpDNSInfoByCompanyCodeInfo(String companyCode, ZYListener.getHttpDNSInfoList listener) {
        fetchHttpDNSInfo(companyCode, null, listener);
    }

    /**
     * 缓存未过期且能解析出列表时直接回调缓存，否则向服务器请求
     */
    private void fetchHttpDNSInfo(String companyCode, String dnsKey, ZYListener.getHttpDNSInfoList listener) {
        // The stored list is served while it has not expired and parses to a non-empty list with
        // code 200. Otherwise, including any exception, the finally block asks the server. Setting
        // handled before the server call in the expired branch keeps the finally block from
        // sending a second request.
        boolean handled = false;
        try {
            long expireTime = getDNSInfoCacheExpireTime();
            // An expiry time of 0, the value when nothing is stored, is always in the past, so the
            // first request goes to the server.
            if (System.currentTimeMillis() <= expireTime) {
                String cache = getDNSInfoCache();
                // The parse flag is true exactly when a company code was given, telling the parser
                // which lookup the cache is read for.
                JsonResultParser.ParseResult result = this.errorMessages.parseDnsResponse(dnsKey, companyCode != null, cache);
                List dnsList = null;
                int code = result.retCode;
                Object data = result.payload;
                if (code == 200 && data instanceof List) {
                    dnsList = (List) data;
                    if (dnsList != null && dnsList.size() > 0) {
                        handled = true;
                    }
                }
                if (handled) {
                    // Only a usable cached list is delivered; a cached error or empty list falls
                    // through to the server request in finally.
                    listener.callBackDNSInfoList(dnsList, code, result.errorMessage);
                }
            } else {
                handled = true;
                super.getHttpDnsInfoList(companyCode, dnsKey, listener);
            }
        } catch (Exception e) {
            // 缓存处理失败时改为请求服务器
        } finally {
            if (!handled) {
                super.getHttpDnsInfoList(companyCode, dnsKey, listener);
            }
        }
    }

    /**
     * Returns 0 when preferences are not open or nothing is stored, which fetchHttpDNSInfo treats
     * as expired.
     */
    public long getDNSInfoCacheExpireTime() {
        long time = 0;
        if (prefs != null) {
            time = prefs.getLong(dnsExpireKey, 0);
        }
        return time;
    }

    /**
     * Returns the raw cached string, or null, without checking expiry.
     */
    public String getDNSInfoCache() {
        String cache = null;
        if (prefs != null) {
            cache = prefs.getString(dnsInfosKey, null);
        }
        return cache;
    }

    /**
     * Non-positive times are ignored, so this method cannot reset the expiry to 0.
     */
    public void setDNSInfoCacheExpireTime(long expireTime) {
        if (expireTime > 0 && prefs != null) {
            try {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong(dnsExpireKey,expireTime);
                edit.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blank input is ignored, so the only way to replace a cache here is a non-blank string such
     * as the "-" that setDNSKey writes.
     */
    public void setDNSInfoCache(String dnsInfo) {
        if (dnsInfo != null && dnsInfo.trim().length() != 0) {
            saveString(dnsInfosKey, dnsInfo);
        }
    }

    /**
     * getDNSKey is called for its side effect: it loads this.dnsKey from preferences, so the
     * comparison below is against the saved key even on first use.
     */
    public void setDNSKey(String dnsKey) {
        String last = getDNSKey();
        if (dnsKey != null && dnsKey.trim().length() != 0 && !dnsKey.equals(this.dnsKey)) {
            // The cache is overwritten with "-" only when a different key was already known, so a
            // later cache read cannot return the list fetched for the previous key.
            if (this.dnsKey != null) {
                setDNSInfoCache("-");
            }
            this.dnsKey = dnsKey;
            saveString(dnsKeyKey, dnsKey);
        }
    }

    public void setHttpDNSServerIP(String httpDNSServerIP) {
        if (httpDNSServerIP != null && httpDNSServerIP.trim().length() != 0){
            if (!httpDNSServerIP.trim().equals(dnsServerIp)) {
                String servetIp = httpDNSServerIP.trim();
                String[] items = servetIp.split("\\.");
                if (items.length < 4) {
                    Log.w(tag, "invalid ip");
                } else {
                    dnsServerIp = servetIp;
                    saveString(dnsServerIpKey, servetIp);
                    updateMasterUrl(true);
                    updateDnsListUrl(true);
                }

            }
        }
    }

    /**
     * Requires at least one dot, so "localhost" is rejected. Both URL forms are rebuilt on the
     * domain and the list URL is left current.
     */
    public void setHttpDNSServerDomain(String httpDNSServerDomain) {
        if (httpDNSServerDomain != null && httpDNSServerDomain.trim().length() != 0){
            if (!httpDNSServerDomain.trim().equals(dnsServerDomain)) {
                String servetDomain = httpDNSServerDomain.trim();

                String[] items = servetDomain.split("\\.");
                if (items.length < 2) {
                    Log.w(tag, "invalid server address");
                } else {
                    dnsServerDomain = servetDomain;
                    saveString(dnsServerDomainKey, servetDomain);
                    updateMasterUrl(false);
                    updateDnsListUrl(false);
                }
            }
        }
    }

    /**
     * Only positive, changed ports are accepted. The URLs are rebuilt in IP form even if the
     * domain form was in use.
     */
    public void setHttpDNSServerNewPort(int httpDNSServerPort) {
        if (httpDNSServerPort > 0 && httpDNSServerPort != dnsServerPort) {
            dnsServerPort = httpDNSServerPort;
            saveInt(dnsServerPortKey, httpDNSServerPort);
            updateMasterUrl(true);
            updateDnsListUrl(true);
        }
    }

    /**
     * Lazily loads the persisted key once. After that the field is authoritative, even if
     * preferences change underneath.
     */
    public String getDNSKey() {
        if (dnsKey == null && prefs != null) {
            dnsKey = prefs.getString(dnsKeyKey, null);
        }
        return dnsKey;
    }

    /**
     * 设置appid和appSecret
     * @param appId
     * @param appSecret
     */
	public void setAppIdAndSecret(String appId, String appSecret) {
        // Persists when the appId is new or differs, or when a non-null secret differs. The fields
        // are updated in every case, so a null secret with an unchanged appId clears the secret in
        // memory but not in preferences.
        if(this.appId == null || !this.appId.equals(appId)
                || (appSecret != null && !appSecret.equals(this.appSecret))){
            saveString(appIdKey, appId);
            saveString(appSecretKey, appSecret);
        }
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * 绑定设备的监听列表
     */
    List<ZYListener> listeners = new ArrayList<ZYListener>();

    /**
     * Duplicates are filtered with List.contains, which compares with equals, so registering the
     * same listener twice keeps one entry.
     */
    public void setBindDevListener(ZYListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    private List<ZYListener> getListeners() {
        return listeners;
    }

    /**
     * Copied onto the static instance so that login callbacks posted from either object reach the
     * same listener.
     */
    public void setSDKLoginStateListener(ZYSDKLoginStateListener loginStateListener) {
        this.loginStateListener = loginStateListener;
        instance.loginStateListener = loginStateListener;
    }

	/**
	 * Throttled through the shared lastDevListTime, and the fetch passes no callback, so callers
	 * cannot wait for its result.
	 */
	private void refreshDevList() {
        long time = System.currentTimeMillis();
        if (time - lastDevListTime < devListIntervalMs) {
            return;
        }
        lastDevListTime = time;
        getDevList(null);
    }

    /**
     * 检查IOT连接、SDK登录、设备在线及权限
     * @param keyhash
     * @param checkIotStatus iot
     * @return String 错误信息，无错误时为null
     */
    private String checkDeviceState(String keyhash, boolean checkIotStatus, boolean checkDevOnlineOrNot) {
        // Checks run in a fixed order, each returning on failure: IOT client state (only 1 or 3
        // pass, when asked), SDK login, the cached online and expiry attribute for the keyhash,
        // then authority. Null means the action may proceed.
        if (checkIotStatus) {
            int iotStatus = getIOTClientState();
            if ((iotClientManager == null) || (iotStatus != 1 && iotStatus != 3)) {
                if (iotClientManager == null) {
                    Log.w(tag, "please init iot .");
                } else {
                    // With a manager present but in another state, an async start/stop of type 4
                    // is requested, and this call still fails.
                    toASyncStartOrStopIOTClient(4);
                }
                if (context != null) {
                    // Localized messages are used when a context exists; the fallback text embeds
                    // the raw state number.
                    return context.getString(R.string.alnolor_sdk_client_state_disconnect,iotStatus);
                }
                return ("未连接服务器，IOT Client state exp{" + iotStatus + "}");
            }
        }

        String ret = checkSdkLogin();
        if (ret != null) {
            return ret;
        }

        //check devAttrs from this.devAttrs
        DeviceAttr attr;
        // devAttrs is looked up here, a separate map from the attributes stored on each device in
        // devices.
        if (devAttrs.containsKey(keyhash) && (attr = devAttrs.get(keyhash)) != null) {
            long now = System.currentTimeMillis();
            long expireT = attr.getTimestamp();
            System.out.println("test::attr=" + attr + ",expireT=" + expireT);
            // Only the value "1" counts as online. When the IOT client is not in state 1, a
            // throttled attribute refresh is also requested so a stale offline value can be
            // corrected later.
            if (checkDevOnlineOrNot && !"1".equals(attr.getValue())) {//is offline
                if (getIOTClientState() != 1) {
                    refreshDevAttrs(keyhash);
                }
                if (context != null) {
                    return context.getString(R.string.alnolor_sdk_dev_offline);
                }
                return "设备不在线";
            } else if (expireT < now) {
                refreshDevAttrs(keyhash);
                if (expireT > 0) {
                    if (context != null) {
                        return context.getString(R.string.alnolor_sdk_dev_expired);
                    }
                    return "设备操控时间已过期，需购买设备操控套餐";
                }
            }
        } else {
            // A keyhash with no cached attribute is not rejected; a refresh is requested and the
            // authority check decides.
            refreshDevAttrs(keyhash);
        }
        ret = getAuthorityError(keyhash);
        return ret;
    }

    /**
     * Requires both an IOT connection and the device to be online.
     */
    private String checkDeviceOnlineState(String keyhash) {
        return checkDeviceState(keyhash, true, true);
    }

    /**
     * Shares lastDevListTime with refreshDevList, so a recent device-list fetch also suppresses
     * this attribute fetch for the keyhash.
     */
    private void refreshDevAttrs(String keyhash) {
        long now  = System.currentTimeMillis();
        if (now - lastDevListTime < devListIntervalMs) {
            return;
        }
        lastDevListTime = now;
        getDevAttrListForNoGlobal(keyhash,null);
    }

    /**
     * One valid entry is enough to pass. An unknown keyhash or an empty list also passes; only a
     * non-empty list where no entry validates yields the no-authority message.
     */
    private String getAuthorityError(String keyhash) {
        if (keyhash != null && authorities.containsKey(keyhash)) {
            ArrayList<AuthorityEntity> auths = authorities.get(keyhash);
            if (auths != null && auths.size() != 0) {
                int size = auths.size();
                for (int i = 0; i < size; i++) {
                    AuthorityEntity auth = auths.get(i);
                    if (auth.checkUserAuthorityValid()) {
                        return null;
                    }
                }
                if (context != null) {
                    return context.getString(R.string.alnolor_sdk_noauthority);
                }
                return "无权限";
            }
        }
        return null;
    }

    /**
     * A non-positive loginState always fails. When logged in but isSessionValid is false, login2
     * is started without a listener, and the call only fails if the session is older than 894000
     * ms. For example, at an age of 880000 ms a refresh starts and the request still proceeds.
     */
    private String checkSdkLogin() {
        if (loginState <= 0) {
            return "请先登录SDK";
        } else {
            long now = System.currentTimeMillis();
            boolean sessionValid = isSessionValid();
            if (!sessionValid) {
                login2(null);
                if (now - sessionStartTime > 894000) {
                    return "登录SDK后后重试";
                }
            }
        }
        return null;
    }

    /**
     * Unlike getAuthorityError, an unknown keyhash fails and triggers a throttled list fetch. An
     * empty list passes, only the first entry is examined, and validity type 0 always passes.
     */
    private String checkKeyhashAuthority(String keyhash) {
        if (keyhash == null) {
            return "keyhash is null";
        }
        if (!authorities.containsKey(keyhash)) {
            refreshDevList();
            return "无权限，未绑定该设备";
        }
        ArrayList<AuthorityEntity> auths = authorities.get(keyhash);
        if (auths == null || auths.size() == 0) {
            return null;
        }
        AuthorityEntity auth = authorities.get(keyhash).get(0);
        if (auth == null) {
            return "无权限（无Authority）";
        }
        int type = auth.getValidType();
        if (type == 0) {
            return null;
        } else {
            if (type == 1 && auth instanceof AuthorityEntity1) {
                AuthorityEntity1 auth1 = (AuthorityEntity1) auth;
                long t1 = auth1.getTimestamp1();
                long t2 = auth1.getTimestamp2();
                long now = System.currentTimeMillis();
                // Timestamps with more than 11 digits are treated as milliseconds and compared
                // with the current time as is; shorter ones are compared with the current seconds.
                // A 10-digit t1 thus meets now / 1000 and a 13-digit one meets now.
                now = String.valueOf(t1).length() > 11 ? now : now / 1000;
                // The window is inclusive at both ends; any time outside it falls through to the
                // final "无权限".
                if (t1 <= now && now <= t2) {
                    return null;
                }

            }
            if (type == 2 && auth instanceof AuthorityEntity2) {
                AuthorityEntity2 auth2 = (AuthorityEntity2) auth;
                String weekMode = auth2.getWeekMode();
                int time1 = auth2.getTime1();
                int time2 = auth2.getTime2();
                Calendar cal = Calendar.getInstance();
                int week = cal.get(Calendar.DAY_OF_WEEK);
                // Calendar numbers Sunday as 1, so subtracting 1 and mapping 0 to 7 gives Monday=1
                // through Sunday=7, the digits matched against weekMode.
                week = week - 1 == 0 ? 7 : week - 1;
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                // The day test is a substring search, so a weekMode such as "135" allows Monday,
                // Wednesday and Friday.
                if (weekMode.contains(String.valueOf(week))) {
                    // Seconds since local midnight, for example 08:30:15 gives 8*3600 + 30*60 + 15
                    // = 30615, compared against time1 and time2 in the same unit.
                    int second = hour * 60 * 60 + minute * 60 + cal.get(Calendar.SECOND);
                    if (time2 < time1) {// 跨0点
                        if (time1 <= second && second <= 1 * 24 * 60 * 60) {
                            return null;
                        }
                        return null;
                    } else {
                        // For same-day windows both bounds are inclusive; a weekday not in
                        // weekMode skips this and returns "无权限".
                        if (time1 <= second && second <= time2) {
                            return null;
                        }
                    }
                }
            }
        }
        return "无权限";
    }

    /**
     * 从已授权的设备中查找完整keyhash，支持5位短keyhash
     * @param  keyhash  hash值
     * @return String 未找到时为空
     */
    public String getKeyhashFromList(String keyhash) {
        // A full keyhash matches itself; a 5-character short form matches a bound key whose short
        // form equals it. Iteration follows HashMap order, so if two bound keys share a short
        // form, whichever comes first wins.
        if (keyhash == null) {
            return null;
        }
        Set<String> keyhashs = authorities.keySet();
        for (String key : keyhashs) {
            if (key.equals(keyhash)) {
                return key;
            }
            if (getKeyhash5FromKeyhash(key).equals(keyhash)) {
                return key;
            }
            String keyhash5 = getKeyhash5FromKeyhash(key);
        }
        int size = authorities.size();
        return null;
    }

    /**
     * Joins the first 2 characters with the 3 characters just before the last one, giving 5 in
     * all; the final character is left out. "ABCDEFGH" becomes "AB" + "EFG" = "ABEFG". Strings
     * shorter than 6 or null come back unchanged.
     */
    public String getKeyhash5FromKeyhash(String keyhash) {
        if (keyhash != null && keyhash.length() >= 6) {
            return keyhash.substring(0, 2) + keyhash.substring(keyhash.length() - 4, keyhash.length() - 1);
        }
        return keyhash;
    }

    /**
     * 保存登录方式和openId
     * @param openId openId
     */
   protected final void setLoginInfo(String loginWay, String openId) {
        // loginWay only changes for a non-blank, different value, while openId is stored on every
        // call, null included.
        if (loginWay != null && loginWay.trim().length() != 0 && !loginWay.equals(this.loginWay)) {
            this.loginWay = loginWay;
            saveString(loginWayKey, loginWay);
        }
        this.openId = openId;
        saveString(openIdKey, openId);
    }

    /**
     * Falls back to the persisted value the first time, when the field is still null.
     */
    protected final String getOpenId() {
        if (openId == null && prefs != null) {
            openId = prefs.getString(openIdKey, null);
        }
        return openId;
    }

    /**
     * Same lazy pattern as getOpenId, using the login-way key.
     */
    protected final String getLoginWay() {
        if (loginWay == null && prefs != null) {
            loginWay = prefs.getString(loginWayKey, null);
        }
        return loginWay;
    }


    /**
     * 移除设备并保存设备列表
     * @param v
     */
    protected void removeDevice(String v) {
        // The device list is saved even when v is null or unknown, which rewrites the cached list
        // from the current map.
        if (v != null) {
            if (devices.containsKey(v)) {
                devices.remove(v);
            }
        }
        saveDevices();
    }

    /**
     * Clears only the in-memory map; the cached list in preferences stays until saveDevices runs.
     */
    private void clearDevices() {
        devices.clear();
    }

	/**
	 * Mirrored onto the static instance so that saveDevices, called through either object, writes
	 * the same userId.
	 */
	protected final void setUserId(String userid) {
        this.userId = userid;
        instance.userId = userid;
    }

    /**
     * Reads the JSON that saveDevices writes: a userId plus a "devs" array. Each device becomes a
     * DeviceInfoEntity with online and optional expiry attributes, and its authority is registered
     * through addAuthority. Values without '{' are skipped as not being a JSON object.
     */
    private void loadDevices() {
        String dev_authority_str = prefs.getString(devsAuthorityKey, null);
        if (dev_authority_str != null && dev_authority_str.contains("{")) {
            try {
                JSONObject jobj = new JSONObject(dev_authority_str);
                // A cached list without userId keeps the id already held rather than clearing it.
                setUserId(jobj.optString("userId", getZotUserId()));
                JSONArray devs = jobj.optJSONArray("devs");
                if (devs != null && devs.length() != 0) {
                    int size = devs.length();
                    for (int i = 0; i < size; i++) {
                        DeviceInfoEntity dev = new DeviceInfoEntity();
                        JSONObject tmpDev = devs.getJSONObject(i);
                        dev.setKeyhash(tmpDev.optString("keyhash"));
                        dev.setDevTypeId(tmpDev.optInt("devTypeId"));
                        dev.setLevel(tmpDev.optInt("level"));
                        dev.setDevNameAttrValue(tmpDev.optString("devName"));
                        boolean online = tmpDev.optBoolean("online");
                        long expireTime = tmpDev.optLong("expireTime");
                        try {
                            dev.setAuthority(tmpDev.optString("authority"));
                            String keyhash = dev.getKeyhash();
                            int level = dev.getLevel();
                            // Level-1 devices and devices whose authority string yields none get a
                            // fresh AuthorityEntity(0); the others register their own parsed
                            // authority.
                            boolean needNewAuth = level != 1 && dev.getAuthority() != null;
                            AuthorityEntity auth = needNewAuth ? dev.getAuthority() : new AuthorityEntity(0);
                            addAuthority(keyhash, auth);
                            DeviceAttr attr = new DeviceAttr();
                            attr.setName("online@zot");
                            attr.setValue((online ? "1" : "0"));
                            dev.getAttrs().put(attr.getName(), attr);
                            // An expiry of 0, which is also optLong's result when the field is
                            // missing, adds no expire_time@zot attribute.
                            if (expireTime != 0) {
                                DeviceAttr attr2 = new DeviceAttr();
                                attr2.setName("expire_time@zot");
                                attr2.setValue(String.valueOf(expireTime));
                                dev.getAttrs().put(attr2.getName(), attr2);

                            }
                        } catch (Exception e) {
                            // A failure in the authority or attribute step only skips the rest of
                            // that step; the device is still put into devices below.
                            e.printStackTrace();
                        }
                        // Devices are keyed by keyhash, so a duplicate keyhash in the cached array
                        // replaces the earlier entry.
                        devices.put(dev.getKeyhash(), dev);
                    }
                }
            } catch (Exception e) {
                // A malformed entry ends the loop; devices already added before it stay in the
                // map.
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes every device with a keyhash in the format loadDevices reads, including its authority
     * description, the expire_time@zot value and the online flag. The keys are copied into a list
     * first so the loop can index into them.
     */
    protected final void saveDevices() {
        if (devices!=null) {
            int size = devices.size();
            ArrayList<String> tmpList = new ArrayList<String>();
            tmpList.addAll(devices.keySet());
            JSONObject jobj = new JSONObject();
            try {
                JSONArray devs = new JSONArray();
                for (int i = 0; i < size; i++) {
                    DeviceInfoEntity dev = devices.get(tmpList.get(i));
                    if (dev != null && dev.getKeyhash() != null) {
                        JSONObject device = new JSONObject();
                        device.put("keyhash", dev.getKeyhash());
                        device.put("devTypeId", dev.getDevTypeId());
                        device.put("level", dev.getLevel());
                        device.put("devName", dev.getDevNameAttrValue());
                        device.put("authority", dev.getAuthority()==null ? null : dev.getAuthority().getJsonStrAuthorityDescription());
                        device.put("expireTime", dev.getOneAttrValue("expire_time@zot"));
                        device.put("online", dev.getOnline());

                        devs.put(device);
                    }
                }
                jobj.put("devs", devs);
                jobj.put("userId", getZotUserId());
                // The whole list is written as one string under the device-authority key,
                // replacing the previous cache.
                saveString(devsAuthorityKey, jobj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Incoming fields that are empty are filled from the stored device before it is replaced: a
     * null authority, devTypeId 0, level 0 or an empty attribute map. For example, a new entry
     * with level 0 over a stored level 2 is kept at level 2. It changes only the map; saveDevices
     * has to be called to persist.
     */
    protected final void mergeDevice(DeviceInfoEntity dev) {
        String keyhash = dev.getKeyhash();
        if (devices.containsKey(keyhash)) {
            DeviceInfoEntity devInfo = devices.get(keyhash);
            if (devInfo != null) {
                if (dev.getAuthority()==null) {
                    dev.setAuthority(devInfo.getAuthority());
                }
                if (dev.getDevTypeId() == 0) {
                    dev.setDevTypeId(devInfo.getDevTypeId());
                }
                if (dev.getLevel() == 0) {
                    dev.setLevel(devInfo.getLevel());
                }
                if (dev.getAttrs().size() == 0) {
                    // When copied, the old attribute map is taken over as the same object, not
                    // duplicated.
                    dev.setAttrs(devInfo.getAttrs());
                }
            }
        }
        devices.put(keyhash, dev);//覆盖更新
    }

    /**
     * A null host is ignored; otherwise the whole authority list for that keyhash is dropped.
     */
    protected final void removeAuthorities(String host) {
        int size = authorities.size();
        if (host == null) return;
        authorities.remove(host);
    }

    /**
     * Returns true only when the entry was added. Null arguments and an entry already in the list,
     * compared with equals, return false. The list is created on first use for a key.
     */
    protected final boolean addAuthority(String key, AuthorityEntity auth) {
        int size = authorities.size();
        if (key != null && auth != null) {
            ArrayList<AuthorityEntity> auths = null;
            if (authorities.containsKey(key)) {
                auths = authorities.get(key);
            }
            if (auths == null) {
                auths = new ArrayList<AuthorityEntity>();
            }
            if (auths.contains(auth)) {
                return false;
            }
            auths.add(auth);
            authorities.put(key, auths);
            return true;
        }
        return false;
    }

    /**
     * Replaces the whole list for the key. dev must be non-null, since its authority is read
     * before the null checks on key and auths.
     */
    protected final void putAuthorities(String key, ArrayList<AuthorityEntity> auths, DeviceInfoEntity dev) {
        int size = authorities.size();
        int authSize2 = dev.getAuthority()==null?0:1;
        if (key == null || auths == null) {
            return;
        }
        authorities.put(key, auths);
    }

    /**
     * Only updates devices already in the map, and only their own attribute map, not devAttrs,
     * which checkDeviceState reads.
     */
    protected final void putDevAttr(String host, DeviceAttr devAttr) {
        if (devices.containsKey(host)) {
            DeviceInfoEntity dev = devices.get(host);
            if (dev != null && dev.getAttrs() != null) {
                dev.getAttrs().put(devAttr.getName(), devAttr);
            }
        }
    }

    /**
     * Prefers the IOT manager's value, persisting it when it differs from the cached one. Without
     * a manager, or when it has none, the stored preference is used.
     */
    public String getPhoneKeyhash() {
        if (iotClientManager != null) {
            String iotprePhoneKeyhash = iotClientManager.getPhoneKeyhash();
            if (iotprePhoneKeyhash != null) {
                if (!iotprePhoneKeyhash.equals(phoneKeyhash)) {
                    saveString(phoneKeyhashKey,iotprePhoneKeyhash);
                }
                phoneKeyhash = iotprePhoneKeyhash;
            }
        }else {
            Log.w(tag,"please init iot .");
        }
        if (phoneKeyhash == null) {
            phoneKeyhash = getPref(phoneKeyhashKey);
        }
        return phoneKeyhash;
    }

    /**
     * Returns the in-memory port, which init sets from preferences when one was saved.
     */
    public int getZotPort() {
        return zotPort;
    }

    /**
     * Null appId gives null. A null secret, or one of exactly 30 characters, is returned as is.
     * Any other secret is treated as hex and XOR-decoded against the appId through xorTransform.
     */
    protected final String getSignSecret() {
        String appId1 = getAppId();
        if (appId1 == null) {
            return appId1;
        }
        String appSecret1 = getAppSecret();
        return appSecret1 == null || (appSecret1.length() == 30) ? appSecret1 : ZYBaseSDK.xorTransform(getAppId(), appSecret1);
    }
    /**
     * 是否需要重新登录
     */
    public boolean shouldToLogin() {
        // True for -1 (no result yet) and -2 (token invalidated), but not for 0, an ordinary
        // failure.
        return this.loginState < 0;
    }

    /**
     * 为请求参数添加appId、签名和时间
     * @param map 请求参数
     * @return
     */
    private HashMap<String, String> signParams(HashMap<String, String> map) {
        // The signature is the upper-case MD5 of appId + sign secret + the millisecond time, and
        // the same time string is sent. Without both appId and appSecret the map is returned
        // unchanged.
        if (getAppId() != null && getAppSecret() != null) {
            long time = System.currentTimeMillis();
            String sinSecret = getSignSecret();
            String secret = getMD5Str(getAppId() + sinSecret + time).toUpperCase();
            map.put("appId", getAppId());
            map.put("secret", secret);
            map.put("time", ""+time);
        }
        return map;
    }

    /**
     * 为请求json添加appId、签名和时间
     */
    protected final JSONObject signJson(JSONObject jobj) {
        // Same signature as signParams, but written into the JSON. A put failure is logged and the
        // object may come back only partly signed.
        if (getAppId() != null && getAppSecret() != null) {
            long time = System.currentTimeMillis();
            String sinSecret = getSignSecret();
            String timeStr = String.valueOf(time);
            String secret = getMD5Str(getAppId() + sinSecret + timeStr).toUpperCase();
            try {
                jobj.put("appId", getAppId());
                jobj.put("secret", secret);
                jobj.put("time", timeStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jobj;
    }

    /**
     * Adds an event listener to the manager; without one only a warning is logged.
     */
    public void addZYEventResponseListener(ZYEventResponseListenerBase listener) {
        if (iotClientManager !=null) {
            iotClientManager.addEventListener(listener);
        }else {
            Log.w(tag,"please init iot .");
        }
    }

    /**
     * Removes through the manager, logging a warning and doing nothing when there is none.
     */
    public void removeZYEventResponseListener(ZYEventResponseListenerBase listener) {
        if (iotClientManager !=null) {
            iotClientManager.removeEventListener(listener);
        }else {
            Log.w(tag,"please init iot .");
        }
    }

    /**
     * Online-status listeners follow the same null-manager rule as event listeners.
     */
    public void addZYClientOnlineListener(Online.IOTOnlineListener listener) {
        if (iotClientManager !=null) {
            iotClientManager.addOnlineStatusListener(listener);
        }else {
            Log.w(tag,"please init iot .");
        }
    }

    /**
     * Removal is a no-op with a warning when the manager does not exist.
     */
    public void removeZYClientOnlineListener(Online.IOTOnlineListener listener) {
        if (iotClientManager !=null) {
            iotClientManager.removeOnlineStatusListener(listener);
        }else {
            Log.w(tag,"please init iot .");
        }
    }

    /**
     * Creates the manager if needed and passes the type through; checkDeviceState uses type 4 when
     * the client is not connected.
     */
    public void toASyncStartOrStopIOTClient(int type){
        ensureIotClient();
        iotClientManager.toAsyncStartOrStopIOTClient(type);
    }

    /**
     * Full check, with IOT connection and device online, before answering an event; otherwise the
     * check's error text is returned instead of the manager's result.
     */
    public String responseEventFromAPP(int eventId, int packetId, String pubType, String eventString, int isSave, byte[] data, String keyhash) {
        String cerror = checkDeviceState(keyhash, true,true);
        if (cerror == null) {
            return iotClientManager.responseEventFromAPP(eventId,packetId,pubType,eventString,isSave,data,keyhash);
        }
        return cerror;
    }

    /**
     * Defaults qosType to 0.
     */
    public String sendEventFromApp(int eventId, int packetId, String pubType, String eventString, int isSave, byte[] data, String keyhash) {
        return sendEventFromApp(eventId, packetId, pubType, eventString, isSave, data, keyhash,0);
    }

    public String sendEventFromApp(int eventId, int packetId, String pubType, String eventString, int isSave, byte[] data, String keyhash, int qosType) {
        String cerror = checkDeviceState(keyhash, true,true);
        if (cerror == null) {
            return iotClientManager.sendEventFromApp(eventId,packetId,pubType,eventString,isSave,data,keyhash,qosType);
        }
        return cerror;
    }

    /**
     * The blank-keyhash fallback picks which keyhash is checked, while both are still passed to
     * the manager.
     */
    public String sendEventToReadDevAttrFromChildDev(int eventId, String keyhash, String keyhash2, String attrName, int isSave){
        String cerror = checkDeviceState( keyhash != null && keyhash.trim().length() > 0 ? keyhash : keyhash2, true,true);
        if (cerror == null) {
            return iotClientManager.sendEventToReadDevAttrFromChildDev(eventId,keyhash,attrName,isSave,keyhash2);
        }
        return cerror;
    }

    /**
     * Logging out a child device requires the parent to be online.
     */
    public String childDevLogout(String childDevKeyhash, String parentKeyhash) {
        String cerror = checkDeviceState(parentKeyhash,true,true);
        if (cerror == null) {
            return iotClientManager.childDevLogout(childDevKeyhash,parentKeyhash);
        }
        return cerror;
    }

    /**
     * Login of a child device checks the parent with IOT connected but does not require it to be
     * online.
     */
    public String childDevLogin(String childDevKeyhash, String parentKeyhash){
        String cerror = checkDeviceState(parentKeyhash,true,false);
        if (cerror == null) {
            return iotClientManager.childDevLogin(childDevKeyhash,parentKeyhash);
        }
        return cerror;
    }

    /**
     * The first keyhash is checked when non-blank, otherwise the second; both are forwarded.
     */
    public String responseEventFromChildDev(int eventId, int packetId, String pubType, String eventString,
                                            int isSave, byte[] data, String keyhash, String keyhash2) {
        String cerror = checkDeviceState( keyhash != null && keyhash.trim().length() > 0 ? keyhash : keyhash2, true,true);
        if (cerror == null) {
            return iotClientManager.responseEventFromChildDev(eventId,packetId,pubType,eventString,isSave,data,keyhash,keyhash2);
        }
        return cerror;
    }

    /**
     * Delegates with qosType 0.
     */
    public String sendEventFromChildDev(int eventId, int packetId, String pubType, String eventString, int isSave, byte[] data, String keyhash, String keyhash2) {
        return  sendEventFromChildDev(eventId, packetId, pubType, eventString, isSave, data, keyhash, keyhash2,0);
    }


    /**
     * Checks the first keyhash if present, otherwise the second, requiring IOT and online.
     */
    public String sendEventFromChildDev(int eventId, int packetId, String pubType, String eventString, int isSave,
                                        byte[] data, String keyhash, String keyhash2, int qosType) {
        String cerror = checkDeviceState( keyhash != null && keyhash.trim().length() > 0 ? keyhash : keyhash2, true,true);
        if (cerror == null) {
            return iotClientManager.sendEventFromChildDev(eventId,packetId,pubType,eventString,isSave,data,keyhash,keyhash2,qosType);
        }
        return cerror;
    }

    /**
     * The BLE variants skip the online check, so a device reported offline can still be reached
     * this way.
     */
    public String sendEventIntByBleDev(int packetId, String pubType, int eventInt, String keyhash) {
        String cerror = checkDeviceState(keyhash, true,false);
        if (cerror == null) {
            return iotClientManager.sendEventIntByDev(packetId,pubType,eventInt,keyhash);
        }
        return cerror;
    }

    /**
     * Same checks as the integer BLE variant, with a string payload.
     */
    public String sendEventStrByBleDev(int packetId, String pubType, String eventString, String keyhash) {
        String cerror = checkDeviceState(keyhash, true,false);
        if (cerror == null) {
            return iotClientManager.sendEventStrByDev(packetId,pubType,eventString,keyhash);
        }
        return cerror;
    }

    /**
     * Delegates with subNetType 0.
     */
    public String sendEventHexFromApp(int packetId, String pubType, byte[] bytesEvent, String keyhash){
        return sendEventHexFromApp(packetId,pubType,bytesEvent,keyhash,0);
    }

    /**
     * Requires IOT connection and the device to be online before the hex payload is sent.
     */
    public String sendEventHexFromApp(int packetId, String pubType, byte[] bytesEvent, String keyhash, int subNetType) {
        String cerror = checkDeviceState(keyhash, true,true);
        if (cerror == null) {
            return iotClientManager.sendEventHexFromApp(packetId,pubType,bytesEvent,keyhash,subNetType);
        }
        return cerror;
    }

    /**
     * Sends as the device, requiring IOT connection but not online status.
     */
    private String sendEventGuarded(int eventId, int packetId, String pubType, String eventString, int isSave, byte[] data, String keyhash) {
        String cerror = checkDeviceState(keyhash, true,false);
        if (cerror == null) {
            return iotClientManager.sendEventByDev(eventId,packetId,pubType,eventString,isSave,data,keyhash);
        }
        return cerror;
    }

    /**
     * Hex counterpart of sendEventGuarded, with the same checks.
     */
    private String sendEventHexGuarded(int packetId, String pubType, byte[] bytesEvent, String keyhash) {
        String cerror = checkDeviceState(keyhash, true,false);
        if (cerror == null) {
            return iotClientManager.sendEventHexByDev(packetId,pubType,bytesEvent,keyhash);
        }
        return cerror;
    }

    /**
     * Delegates with qosType 0.
     */
    public String sendEventIntFromApp(int packetId, String pubType, int eventInt, String keyhash){
        return sendEventIntFromApp(packetId,pubType,eventInt,keyhash,0);
    }

    /**
     * Requires IOT and online before the integer event is sent.
     */
    public String sendEventIntFromApp(int packetId, String pubType, int eventInt, String keyhash, int qosType) {
        String cerror = checkDeviceState( keyhash,true,true);
        if (cerror == null) {
            return iotClientManager.sendEventIntFromApp(packetId,pubType,eventInt,keyhash,qosType);
        }
        return cerror;
    }

    /**
     * Delegates with qosType 0.
     */
    public String sendEventStrFromApp(int packetId, String pubType, String eventString, String keyhash) {
        return sendEventStrFromApp(packetId,pubType,eventString,keyhash,0);
    }

    /**
     * Requires IOT and online before the string event is sent.
     */
    public String sendEventStrFromApp(int packetId, String pubType, String eventString, String keyhash, int qosType) {
        String cerror = checkDeviceState( keyhash, true,true);
        if (cerror == null) {
            return iotClientManager.sendEventStrFromApp(packetId,pubType,eventString,keyhash,qosType);
        }
        return cerror;
    }

    /**
     * Delegates with qosType 0.
     */
    public String sendEventHexFromChildDev(int packetId, String pubType, byte[] bytesEvent, String keyhash, String keyhash2) {
        return sendEventHexFromChildDev(packetId,pubType,bytesEvent,keyhash,keyhash2,0);
    }

    /**
     * Checks the first keyhash if non-blank, otherwise the second.
     */
    public String sendEventHexFromChildDev(int packetId, String pubType, byte[] bytesEvent, String keyhash, String keyhash2, int qosType) {
        String cerror = checkDeviceState( keyhash != null && keyhash.trim().length() > 0 ? keyhash : keyhash2, true,true);
        if (cerror == null) {
            return iotClientManager.sendEventHexFromChildDev(packetId,pubType,bytesEvent,keyhash,keyhash2,qosType);
        }
        return cerror;
    }

    /**
     * Delegates with qosType 0.
     */
    public String sendEventIntFromChildDev(int packetId, String pubType, int eventint, String keyhash, String keyhash2) {
        return sendEventIntFromChildDev(packetId,pubType,eventint,keyhash,keyhash2,0);
    }

    /**
     * Checks the first keyhash if non-blank, otherwise the second, requiring IOT and online.
     */
    public String sendEventIntFromChildDev(int packetId, String pubType, int eventint, String keyhash, String keyhash2, int qosType) {
        String cerror = checkDeviceState( keyhash != null && keyhash.trim().length() > 0 ? keyhash : keyhash2,true,true);
        if (cerror == null) {
            return iotClientManager.sendEventIntFromChildDev(packetId,pubType,eventint,keyhash,keyhash2,qosType);
        }
        return cerror;
    }

    /**
     * Delegates with qosType 0.
     */
    public String sendEventStrFromChildDev(int packetId, String pubType, String eventString, String keyhash, String keyhash2) {
        return sendEventStrFromChildDev(packetId,pubType,eventString,keyhash,keyhash2,0);
    }

    /**
     * Same keyhash choice and checks as the other child-device senders.
     */
    public String sendEventStrFromChildDev(int packetId, String pubType, String eventString, String keyhash, String keyhash2, int qosType) {
        String cerror = checkDeviceState(keyhash != null && keyhash.trim().length() > 0 ? keyhash : keyhash2,true,true);
        if (cerror == null) {
            return iotClientManager.sendEventStrFromChildDev(packetId,pubType,eventString,keyhash,keyhash2,qosType);
        }
        return cerror;
    }

    /**
     * Reuses the BLE integer path, so attribute uploads need IOT but not the online flag.
     */
    public String sendEventToUploadIntAttr(int packetId, String pubType, int eventInt, String keyhash) {
        return sendEventIntByBleDev(packetId,pubType,eventInt,keyhash);
    }

    /**
     * Reuses the BLE string path with the same checks.
     */
    public String sendEventToUploadStrAttr(int packetId, String pubType, String eventString, String keyhash) {
        return sendEventStrByBleDev(packetId,pubType, eventString,keyhash);
    }

    /**
     * Reading from the device needs it online; the request targets DEVICE.
     */
    public String sendEventReadDevAttrToDevClient(int eventId, String keyhash, String attrName, int isSave) {
        String cerror = checkDeviceState(keyhash,true,true);
        if (cerror == null) {
            return iotClientManager.sendEventToReadDevAttr(eventId,keyhash,attrName, isSave, ZYEventWithTargetType.DEVICE);
        }
        return cerror;
    }

    /**
     * Reading the server-stored value does not need the device online; the request targets SERVER.
     */
    public String sendEventReadDevAttrToServerStored(int eventId, String keyhash, String attrName, int isSave) {
        String cerror = checkDeviceState(keyhash,true,false);
        if (cerror == null) {
            return iotClientManager.sendEventToReadDevAttr(eventId,keyhash,attrName, isSave, ZYEventWithTargetType.SERVER);
        }
        return cerror;
    }

    /**
     * Reads with target APP after the full IOT and online checks.
     */
    @Deprecated
    public String sendEventToReadDevAttrFromAPP(int eventId, String keyhash, String attrName, int isSave) {
        String cerror = checkDeviceState( keyhash, true,true);
        if (cerror == null) {
            return iotClientManager.sendEventToReadDevAttr(eventId,keyhash,attrName, isSave, ZYEventWithTargetType.APP);
        }
        return cerror;
    }

    /**
     * Defaults httpMaxTransmitTimes to 0.
     */
    public String sendTransmitDataUseAESSessionWithId(int eventId, byte[] data, String receiverKeyHash, boolean isInternalProtocol, int qosType){
        return sendTransmitDataUseAESSessionWithId(eventId, data, receiverKeyHash, isInternalProtocol, qosType,0);
    }

    public String sendTransmitDataUseAESSessionWithId(int eventId, byte[] data, String receiverKeyHash, boolean isInternalProtocol, int qosType, int httpMaxTransmitTimes) {
        // An index at or past the enum size falls back to NoAck's ordinal before the array lookup.
        qosType = qosType<ZYTransmitDataEnumTypes.TransmitQOSLevelType.values().length
                ? qosType:ZYTransmitDataEnumTypes.TransmitQOSLevelType.NoAck.ordinal();
        return sendTransmitDataUseAESSessionWithId(eventId, data, receiverKeyHash, isInternalProtocol,
                ZYTransmitDataEnumTypes.TransmitQOSLevelType.values()[qosType],httpMaxTransmitTimes);

    }

    public String sendTransmitDataUseAESSessionWithId(int eventId, byte[] data, String receiverKeyHash, boolean isInternalProtocol,
                                                      ZYTransmitDataEnumTypes.TransmitQOSLevelType qosType,int httpMaxTransmitTimes){
        // Transmit methods check only the IOT client state, not login or authority. The final true
        // marks a request, while the response variants pass false.
        if (getIOTClientState() != 1 && getIOTClientState() != 3) {
            return "iot Client state exp:"+getIOTClientState();
        }
        return iotClientManager.sendTransmitDataUseAESSessionWithId(eventId, data, receiverKeyHash, isInternalProtocol,qosType,httpMaxTransmitTimes,null,true);

    }


    /**
     * Same path as the overload above, with a transmit callback passed through instead of null.
     */
    @Deprecated
    public String sendTransmitDataUseAESSessionWithId(int eventId, byte[] data, String receiverKeyHash, boolean isInternalProtocol,
                                                      ZYTransmitDataEnumTypes.TransmitQOSLevelType qosType,int httpMaxTransmitTimes,
                                                      ZYTransmitDataEnumTypes.CallbackTransmit callbackTransmit){
        if (getIOTClientState() != 1 && getIOTClientState() != 3) {
            return "iot Client state exp:"+getIOTClientState();
        }
        return iotClientManager.sendTransmitDataUseAESSessionWithId(eventId, data, receiverKeyHash, isInternalProtocol,qosType,httpMaxTransmitTimes,callbackTransmit,true);

    }

    public String sendResponseTransmitDataUseAESSessionWithId(int eventId, byte[] data, String receiverKeyHash, boolean isInternalProtocol, int qosType, int httpMaxTransmitTimes) {
        // The response variant falls back to index 0 rather than NoAck's ordinal.
        qosType = qosType<ZYTransmitDataEnumTypes.TransmitQOSLevelType.values().length
                ? qosType:0;
        return this.sendResponseTransmitDataUseAESSessionWithId(eventId,data,receiverKeyHash,isInternalProtocol
                , ZYTransmitDataEnumTypes.TransmitQOSLevelType.values()[qosType], httpMaxTransmitTimes);
    }

    /**
     * Passes false as the last argument, marking a response, after the same IOT state check.
     */
    public String sendResponseTransmitDataUseAESSessionWithId(int eventId, byte[] data, String receiverKeyHash, boolean isInternalProtocol,
                                                              ZYTransmitDataEnumTypes.TransmitQOSLevelType qosType,int httpMaxTransmitTimes){
        if (getIOTClientState() != 1 && getIOTClientState() != 3) {
            return "iot Client state exp:"+getIOTClientState();
        }
        return iotClientManager.sendTransmitDataUseAESSessionWithId(eventId, data, receiverKeyHash, isInternalProtocol,qosType,httpMaxTransmitTimes,null,false);
    }

    /**
     * Response variant with a callback; only the IOT state is checked.
     */
    @Deprecated
    public String sendResponseTransmitDataUseAESSessionWithId(int eventId, byte[] data, String receiverKeyHash, boolean isInternalProtocol,
                                          ZYTransmitDataEnumTypes.TransmitQOSLevelType qosType,int httpMaxTransmitTimes,ZYTransmitDataEnumTypes.CallbackTransmit callbackTransmit){
        if (getIOTClientState() != 1 && getIOTClientState() != 3) {
            return "iot Client state exp:"+getIOTClientState();
        }
        return iotClientManager.sendTransmitDataUseAESSessionWithId(eventId, data, receiverKeyHash, isInternalProtocol,qosType,httpMaxTransmitTimes,callbackTransmit,false);
    }

    /**
     * Defaults httpMaxTransmitTimes to 0.
     */
    public String sendTransmitDataUseNormal(int eventId, byte[] data, String receiverKeyHash, boolean isSSLChannel, boolean isInternalProtocol, boolean isZYEncrypted, int qosType) {
      return  sendTransmitDataUseNormal(eventId, data, receiverKeyHash, isSSLChannel, isInternalProtocol, isZYEncrypted, qosType,0);
    }

    public String sendTransmitDataUseNormal(int eventId, byte[] data, String receiverKeyHash, boolean isSSLChannel, boolean isInternalProtocol, boolean isZYEncrypted, int qosType, int httpMaxTransmitTimes) {
        // An out-of-range qos index falls back to NoAck's ordinal.
        qosType = qosType<ZYTransmitDataEnumTypes.TransmitQOSLevelType.values().length
                ? qosType:ZYTransmitDataEnumTypes.TransmitQOSLevelType.NoAck.ordinal();
        return sendTransmitDataUseNormal(eventId, data, receiverKeyHash, isSSLChannel, isInternalProtocol, isZYEncrypted,
                ZYTransmitDataEnumTypes.TransmitQOSLevelType.values()[qosType], httpMaxTransmitTimes);
    }

    /**
     * Requires IOT state 1 or 3; true marks a request.
     */
    public String sendTransmitDataUseNormal(int eventId, byte[] data, String receiverKeyHash,
                                            boolean isSSLChannel, boolean isInternalProtocol, boolean isZYEncrypted,
                                            ZYTransmitDataEnumTypes.TransmitQOSLevelType qosType, int httpMaxTransmitTimes){
        if (getIOTClientState() != 1 && getIOTClientState() != 3) {
            return "iot CLient state exp:"+getIOTClientState();
        }
        return iotClientManager.sendTransmitDataUseNormal(eventId, data, receiverKeyHash, isSSLChannel, isInternalProtocol,isZYEncrypted,qosType,httpMaxTransmitTimes,null,true);
    }

    /**
     * Callback variant of the request above, with the same state check.
     */
    @Deprecated
    public String sendTransmitDataUseNormal(int eventId, byte[] data, String receiverKeyHash,
                                            boolean isSSLChannel, boolean isInternalProtocol, boolean isZYEncrypted,
                                            ZYTransmitDataEnumTypes.TransmitQOSLevelType qosType, int httpMaxTransmitTimes,
                                            ZYTransmitDataEnumTypes.CallbackTransmit callbackTransmit){
        if (getIOTClientState() != 1 && getIOTClientState() != 3) {
            return "iot CLient state exp:"+getIOTClientState();
        }
        return iotClientManager.sendTransmitDataUseNormal(eventId, data, receiverKeyHash, isSSLChannel, isInternalProtocol,isZYEncrypted,qosType,httpMaxTransmitTimes,callbackTransmit,true);
    }

    /**
     * Defaults httpMaxTransmitTimes to 0.
     */
    public String sendResponseTransmitDataUseNormal(int eventId, byte[] data, String receiverKeyHash, boolean isSSLChannel, boolean isInternalProtocol, boolean isZYEncrypted, int qosType) {
        return this.sendResponseTransmitDataUseNormal(eventId, data, receiverKeyHash, isSSLChannel, isInternalProtocol, isZYEncrypted, qosType,0);
    }

    public String sendResponseTransmitDataUseNormal(int eventId, byte[] data, String receiverKeyHash, boolean isSSLChannel,
                                                    boolean isInternalProtocol, boolean isZYEncrypted, int qosType, int httpMaxTransmitTimes) {
        // An out-of-range index falls back to 0.
        qosType = qosType<ZYTransmitDataEnumTypes.TransmitQOSLevelType.values().length
                ? qosType:0;
        return this.sendResponseTransmitDataUseNormal(eventId, data, receiverKeyHash, isSSLChannel, isInternalProtocol, isZYEncrypted,
                ZYTransmitDataEnumTypes.TransmitQOSLevelType.values()[qosType], httpMaxTransmitTimes);
    }

    /**
     * Response variant: false is passed after the IOT state check.
     */
    public String sendResponseTransmitDataUseNormal(int eventId, byte[] data, String receiverKeyHash, boolean isSSLChannel,
                                                    boolean isInternalProtocol, boolean isZYEncrypted,
                                                    ZYTransmitDataEnumTypes.TransmitQOSLevelType qosType, int httpMaxTransmitTimes){
        if (getIOTClientState() != 1 && getIOTClientState() != 3) {
            return "iot CLient state exp:"+getIOTClientState();
        }
        return iotClientManager.sendTransmitDataUseNormal(eventId, data, receiverKeyHash, isSSLChannel, isInternalProtocol,isZYEncrypted,qosType,httpMaxTransmitTimes,null,false);
    }

    /**
     * Response variant with a callback and the same state check.
     */
    @Deprecated
    public String sendResponseTransmitDataUseNormal(int eventId, byte[] data, String receiverKeyHash, boolean isSSLChannel,
                                                    boolean isInternalProtocol, boolean isZYEncrypted,
                                                    ZYTransmitDataEnumTypes.TransmitQOSLevelType qosType, int httpMaxTransmitTimes,
                                                    ZYTransmitDataEnumTypes.CallbackTransmit callbackTransmit){
        if (getIOTClientState() != 1 && getIOTClientState() != 3) {
            return "iot CLient state exp:"+getIOTClientState();
        }
        return iotClientManager.sendTransmitDataUseNormal(eventId, data, receiverKeyHash, isSSLChannel, isInternalProtocol,isZYEncrypted,qosType,httpMaxTransmitTimes,callbackTransmit,false);
    }

    /**
     * Defaults callbackTransmitTimes to 0.
     */
    public String sendTransmitDataInternalZYContent(int msgId, byte[] jsonByte, String receiverKeyHash, boolean addMsgGUID,
                                                    int authType, int enctyType, int qosType){
        return sendTransmitDataInternalZYContent(msgId,jsonByte, receiverKeyHash,addMsgGUID,authType,enctyType,qosType,0);
    }

    public String sendTransmitDataInternalZYContent(int msgId, byte[] jsonByte, String receiverKeyHash, boolean addMsgGUID,
                                                    int authType, int enctyType, int qosType, int callbackTransmitTimes){
       // Each index at or past its enum's size falls back to the enum's first value before the
       // lookup.
       authType=authType< ZYTransmitDataEnumTypes.TransmitAuthType.values().length
               ?authType:0;
       enctyType=enctyType< ZYTransmitDataEnumTypes.TransmitEncryptType.values().length
               ?enctyType:0;
       qosType = qosType< ZYTransmitDataEnumTypes.TransmitQOSLevelType.values().length
               ?qosType:0;
        return sendTransmitDataInternalZYContent(msgId,jsonByte, receiverKeyHash,addMsgGUID,
                ZYTransmitDataEnumTypes.TransmitAuthType.values()[authType],
                ZYTransmitDataEnumTypes.TransmitEncryptType.values()[enctyType],
                ZYTransmitDataEnumTypes.TransmitQOSLevelType.values()[qosType],
                callbackTransmitTimes);
    }

    /**
     * No IOT state or login check happens on this path; the call goes straight to the manager with
     * true for a request.
     */
    public String sendTransmitDataInternalZYContent(int msgId, byte[] jsonByte, String receiverKeyHash, boolean addMsgGUID,
                                               ZYTransmitDataEnumTypes.TransmitAuthType authType, ZYTransmitDataEnumTypes.TransmitEncryptType enctyType,
                                               ZYTransmitDataEnumTypes.TransmitQOSLevelType qosType, int callbackTransmitTimes) {
        return iotClientManager.sendTransmitDataInternalZYContent(msgId,jsonByte, receiverKeyHash,addMsgGUID,authType,enctyType,qosType,callbackTransmitTimes,null,true);
    }

    /**
     * Same as above, with a transmit callback passed through.
     */
    @Deprecated
    public String sendTransmitDataInternalZYContent(int msgId, byte[] jsonByte, String receiverKeyHash, boolean addMsgGUID,
                                                    ZYTransmitDataEnumTypes.TransmitAuthType authType, ZYTransmitDataEnumTypes.TransmitEncryptType enctyType,
                                                    ZYTransmitDataEnumTypes.TransmitQOSLevelType qosType, int callbackTransmitTimes,
                                                    ZYTransmitDataEnumTypes.CallbackTransmit callbackTransmit){
        return iotClientManager.sendTransmitDataInternalZYContent(msgId,jsonByte, receiverKeyHash,addMsgGUID,authType,enctyType,qosType,callbackTransmitTimes,callbackTransmit,true);
    }

    public String sendResponseTransmitDataInternalZYContent(int msgId, byte[] jsonByte, String receiverKeyHash, boolean addMsgGUID,
                                                    ZYTransmitDataEnumTypes.TransmitAuthType authType, ZYTransmitDataEnumTypes.TransmitEncryptType enctyType,
                                                    int qosType, int callbackTransmitTimes){
        // The qos index is mapped to the enum, with index 0 for values at or past its size.
        return sendResponseTransmitDataInternalZYContent(msgId,jsonByte, receiverKeyHash,addMsgGUID,authType,enctyType,
                qosType < ZYTransmitDataEnumTypes.TransmitQOSLevelType.values().length
                        ? ZYTransmitDataEnumTypes.TransmitQOSLevelType.values()[qosType]
                        : ZYTransmitDataEnumTypes.TransmitQOSLevelType.values()[0],
                callbackTransmitTimes);
    }

    /**
     * Response variant: false is passed, again without any state check.
     */
    public String sendResponseTransmitDataInternalZYContent(int msgId, byte[] jsonByte, String receiverKeyHash, boolean addMsgGUID,
                                                            ZYTransmitDataEnumTypes.TransmitAuthType authType, ZYTransmitDataEnumTypes.TransmitEncryptType enctyType,
                                                            ZYTransmitDataEnumTypes.TransmitQOSLevelType qosType, int callbackTransmitTimes) {
        return iotClientManager.sendTransmitDataInternalZYContent(msgId,jsonByte, receiverKeyHash,addMsgGUID,authType,enctyType,qosType,callbackTransmitTimes,null,false);
    }

    /**
     * Response variant with a callback, forwarded without checks.
     */
    @Deprecated
    public String sendResponseTransmitDataInternalZYContent(int msgId, byte[] jsonByte, String receiverKeyHash, boolean addMsgGUID,
                                                            ZYTransmitDataEnumTypes.TransmitAuthType authType, ZYTransmitDataEnumTypes.TransmitEncryptType enctyType,
                                                            ZYTransmitDataEnumTypes.TransmitQOSLevelType qosType, int callbackTransmitTimes,
                                                            ZYTransmitDataEnumTypes.CallbackTransmit callbackTransmit){
        return iotClientManager.sendTransmitDataInternalZYContent(msgId,jsonByte, receiverKeyHash,addMsgGUID,authType,enctyType,qosType,callbackTransmitTimes,callbackTransmit,false);
    }

    @Override
    public void setDevAttrs(String keyhash, String type, String value,ZYListener listener) {
        // Login, cached attributes and authority are checked, without requiring IOT or online. On
        // failure the listener gets 201 with the reason appended, so it must be non-null in that
        // case.
        String ret = checkDeviceState(keyhash,false,false);
        if (ret != null) {
            listener.callBackRetcode(201,"无法设置属性，"+ret);
            return;
        }
        super.setDevAttrs(keyhash,type,value,listener);
    }
}

/*
 * Account and shop front end of the SDK: one shared instance holds the login session (token,
 * refresh token, login way, open id, session start time) and turns each call into a request on
 * remoteApi, with results going back through ZYListener callbacks. Login, registration and OAuth
 * replies are parsed through errorMessages, and a retCode of 200 with the expected payload stores
 * the session through saveLoginState or the token setters. Many account and shop calls check
 * isSessionValid first; when it is false they call login2 and send the request from its callback,
 * so the request only goes out after the login attempt reports back. The instance accessor also
 * starts a token refresh whenever a refresh token exists and the session is absent or older than
 * 780000 ms.
 */
package com.alnolor.sdk;

import android.content.Context;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.AuthorityEntity;
import com.alnolor.sdk.entity.ChargeInfoDev;
import com.alnolor.sdk.entity.ZYUser;
import com.alnolor.sdk.entity.ZYUserToken;
import com.alnolor.sdk.entity.ZYUserTokenFacebook;
import com.alnolor.sdk.entity.ZYUserTokenWechat;
import com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback;
import com.alnolor.sdk.utils.JsonResultParser.ParseResult;
import com.alnolor.protocol.status.ValueHolder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZYAccountSDK extends ZYBaseSDK implements ZYAccountAPIDao {
	/**
	 * The one shared instance; the constructor assigns it as well, so it is set before
	 * getZYAccountSDKInstance finishes its own assignment.
	 */
	private static ZYAccountSDK instance2;
	private static final Logger LOG = LoggerFactory.getLogger(ZYAccountSDK.class);
	/**
	 * Moves from 0 to 1 before init runs, which confines init to the single time the instance is
	 * created.
	 */
	private int initState = 0;
	private Queue<Runnable> pendingTasks = new LinkedList<Runnable>();
	/**
	 * Time of the previous toASyncStartOrStopIOTClient call, for any action; 0 until the first
	 * call.
	 */
	private long lastUserInfoTime = 0;

	private ZYAccountSDK(){
		this(null);
	}
	/**
	 * The no-argument constructor passes a null context, and the null check below leaves any
	 * context the base class set untouched in that case.
	 */
	private ZYAccountSDK(Context context){
		super(false,context);
		instance2 = this;
		if(context != null){
			this.context = context;
		}
		// Replaces executor with a cached thread pool once the base constructor has run.
		executor = Executors.newCachedThreadPool();
	}
	/**
	 * Synchronized on the class, so two threads calling this together cannot both see a null
	 * instance and both build one and run init twice.
	 */
	public static synchronized ZYAccountSDK getZYAccountSDKInstance(Context context) {
		if(instance2 == null) {
			instance2 = new ZYAccountSDK(context);
			int ainit = instance2.initState;
			if(ainit == 0){
				ainit ++;
				instance2.initState = ainit;
				instance2.init(context);
			}
		}
		// refresh the session when a refresh token exists and the login is missing or older than 13 minutes
		if(instance2.getZotRefreshToken() != null && instance2.getZotRefreshToken().length() > 0 && (!instance2.isSDKLogin() || (System.currentTimeMillis() - instance2.sessionStartTime) > 780000)){
			// The null listener means no caller hears the result; the refresh only updates the
			// stored session state.
			instance2.login2((ZYListener)null);
		}
		return instance2;
	}
	
	/**
	 * Builds the callback that stores a returned token and reports it to cb.
	 */
	private ResponseCallback requestUserTokenCallback(final ZYListener.getUserToken cb){
		ResponseCallback cb2 = new ResponseCallback(){
			public void onResult(String jsonStr) {
				// The reply is parsed into a retCode, an error message and a payload that is
				// expected to be a ZYUserToken.
				ParseResult result = errorMessages.parseToken(jsonStr);
				ZYUserToken token = null;
				switch(result.retCode){
					case 200:
						// A 200 whose payload is not a ZYUserToken stores nothing and reaches cb
						// with a null token and retCode 200.
						if(result.payload instanceof ZYUserToken){
							token = (ZYUserToken) result.payload;
							// Restarting the session clock here is what the 780000 ms age check in
							// getZYAccountSDKInstance compares against.
							sessionStartTime = System.currentTimeMillis();
							setZotToken(token.getToken());
							setZotRefreshToken(token.getRefreshToken());
							setLoginState(true, 200, null);
							// The device list is fetched with a null listener right after the new
							// token is stored.
							getDevListWithSomeAttrs(null);
						}
						break;
					// these codes mark the login as failed
					case 203:
					case 304:
					case 302:
					case 311:
					case 312:
					case 313:
					case 315:
					case 316:
					case 317:
					case 318:
					case 255:
					case 329:
						// Codes that are neither 200 nor in this list leave the stored login state
						// as it was.
						setLoginState(false, result.retCode, result.errorMessage);
						break;
				}
				// cb is called for every reply, success or not; token is non-null only on the
				// stored 200 path.
				if(cb != null){
					cb.callBackUserToken(token, result.retCode, result.errorMessage);
				}
			}
		};
		return cb2;
	}
	private void requestUserToken(final ZYListener.getUserToken cb){
		// Plain auto-login path; shares the token-storing callback with the WeChat refresh path
		// below.
		this.remoteApi.autoLogin(requestUserTokenCallback(cb));
	}
	private void requestRefreshToken(final ZYListener.getUserToken cb){
		// Sends the stored open id and refresh token, so both must have been saved by an earlier
		// WeChat login.
		this.remoteApi.wechatOauthAutoLogin(getOpenId(), getZotRefreshToken(), requestUserTokenCallback(cb));
	}
	/**
	 * Returns null when the key is absent and otherwise the value turned into text by
	 * concatenation; for example {"nickname": 7} gives "7", and a key present with a null value
	 * gives "null".
	 */
	private static String getMapString(HashMap<String,Object> map,String key){
		String rt = null;
		try{
			if(map.containsKey(key)){
				Object value = map.get(key);
				rt = "" + value;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return rt;
	}
	@Override
	public void goRefreshToken(final ZYListener listener){
		// Created on first use so the callback below always has an object to lock on.
		if(loginStatus == null){
			loginStatus = new ValueHolder();
		}
		ZYListener.getUserToken cb = new ZYListener.getUserToken(){
			public void callBackUserToken(ZYUserToken token, int retCode, String errorMessage) {
				// Holding the lock, a waiting value of -1 is reset to 0 and one thread waiting on
				// loginStatus is woken; any other value is left alone, and the listener is called
				// while the lock is still held.
				synchronized(loginStatus){
					if(loginStatus.value == -1){
						loginStatus.value = 0;
						loginStatus.notify();
					}
					if(listener != null){
						listener.callBackRetcode(retCode, errorMessage);
					}
				}
			}
		};
		// Login way "1" marks a WeChat session and is renewed with the open id and refresh token;
		// any other way, including "2" set by the Facebook login, goes through autoLogin.
		if("1".equals(getLoginWay())){
			this.remoteApi.wechatOauthAutoLogin(getOpenId(), getZotRefreshToken(), requestUserTokenCallback(cb));
		}else{
			this.remoteApi.autoLogin(requestUserTokenCallback(cb));
		}
	}
	@Override
	public void toASyncStartOrStopIOTClient(final int toAction){
		super.toASyncStartOrStopIOTClient(toAction);
		long time = System.currentTimeMillis();
		// User info is fetched only on a start action (1) while logged in and more than 840000 ms
		// (14 minutes) after the previous call; for example calls at 0 and 900000 ms give 900000 >
		// 840000, so the fetch happens.
		if(this.isSDKLogin() && toAction == 1 && (time - lastUserInfoTime)>840000){
			getUserInfo(null);
		}
		// Updated on every call, stop actions included, so the gap measures time since the last
		// call of any kind; with the initial 0 the first start while logged in always passes the
		// check.
		lastUserInfoTime = time;
	}
	/**
	 * Stores the whole session in one place: clock, both tokens, login way with open id, then the
	 * logged-in state.
	 */
	private void saveLoginState(String zotToken,String zotRefreshToken,String loginWay,String openId,String uid){
		this.sessionStartTime = System.currentTimeMillis();
		this.setZotToken(zotToken);
		this.setZotRefreshToken(zotRefreshToken);
		//1 is wechat;
		this.setLoginInfo(loginWay, openId);
		this.setLoginState(true, 200, null);
		// A null uid keeps whatever user id was stored before.
		if(uid != null){
			this.setUserId(uid);
		}
	}
	/**
	 * Registers an account; on success cb receives a ZYUserToken, otherwise an error message.
	 */
	@Override
	public void regist(String account,String auth,String verify,ZYUser.PhonePushEnum phonePush,String channelID,String osType,final ZYListener.getUserToken cb){
		ResponseCallback cb2 = new ResponseCallback(){
			public void onResult(String jsonStr) {
				// Unlike the refresh callback, any reply that is not a 200 with a ZYUserToken
				// marks the login failed, whatever its code.
				ParseResult result = errorMessages.parseToken(jsonStr);
				ZYUserToken token = null;
				if(result.retCode == 200 && result.payload instanceof ZYUserToken){
					token = (ZYUserToken) result.payload;
					// Registration stores the session directly with login way "0" and no open id,
					// so a later goRefreshToken uses autoLogin.
					saveLoginState(token.getToken(),token.getRefreshToken(),"0",null,token.getUserId());
				}else{
					setLoginState(false, result.retCode, result.errorMessage);
				}
				if(cb != null){
					cb.callBackUserToken(token, result.retCode, result.errorMessage);
				}
			}
		};
		// A missing push type is sent as null rather than a default.
		String phonePushStr = null;
		if(phonePush != null){
			phonePushStr = phonePush.getValue();
		}
		this.remoteApi.regist(account, auth, verify, phonePushStr, channelID, osType, cb2);
	}
	@Override
	public void login(String account,String auth,ZYUser.PhonePushEnum phonePush,String channelID,String osType,final ZYListener.getUserToken cb){
		ResponseCallback cb2 = new ResponseCallback() {
			public void onResult(String jsonStr) {
				ParseResult result = errorMessages.parseToken(jsonStr);
				ZYUserToken token = null;
				// Same success rule as regist: both a 200 and a ZYUserToken payload are needed
				// before the session is saved.
				if(result.retCode == 200 && result.payload instanceof ZYUserToken){
					token = (ZYUserToken) result.payload;
					saveLoginState(token.getToken(),token.getRefreshToken(),"0",null,token.getUserId());
				}else{
					setLoginState(false, result.retCode, result.errorMessage);
				}
				if(cb != null){
					cb.callBackUserToken(token, result.retCode, result.errorMessage);
				}
			}
		};
		String phonePushStr = null;
		if(phonePush != null){
			phonePushStr = phonePush.getValue();
		}
		this.remoteApi.login(account, auth, phonePushStr, channelID, osType, cb2);
	}
	public void login(int tenantId,String account,String auth,ZYUser.PhonePushEnum phonePush,String channelID,String osType,ZYListener.getUserToken cb){
		// The tenant id is set before delegating, so it is already stored when the four-argument
		// login builds its request.
		setTenantId(tenantId);
		login(account, auth, phonePush, channelID, osType, cb);
	}
	/**
	 * login with wechat oauth
	 */
	@Override
	public void wechatOauthLogin(String ocode, ZYUser.PhonePushEnum phonePush,String channelID,String osType, final ZYListener.getUserTokenWechat cb){
		ResponseCallback cb2 = new ResponseCallback(){
			public void onResult(String jsonStr) {
				ParseResult result = errorMessages.parseWechatToken(jsonStr);
				ZYUserTokenWechat payload = null;
				// The open id is stored as soon as a WeChat payload is parsed, even when retCode
				// is not 200, keeping the current login way.
				if(result.payload != null && result.payload instanceof ZYUserTokenWechat){
					payload = (ZYUserTokenWechat) result.payload;
					setLoginInfo(getLoginWay(),payload.getWechatOauthOpenId());
				}
				// Only a 200 with a payload saves the session, as way "1" with the WeChat refresh
				// token; a failure does not call setLoginState(false, ...) here.
				if(result.retCode == 200 && payload != null){
					saveLoginState(payload.getToken(),payload.getWechatRefreshToken(),"1",payload.getWechatOauthOpenId(),payload.getUserId());
				}
				if(cb != null){
					cb.callBackUserTokenWechat(payload, result.retCode, result.errorMessage);
				}
			}
		};
		String phonePushStr = null;
		if(phonePush != null){
			phonePushStr = phonePush.getValue();
		}
		remoteApi.wechatOauthLogin(ocode, phonePushStr, channelID, osType, cb2);
	}
	/**
	 * login with facebook oauth
	 */
	private void facebookOauthWhenReady(final String ocode, ZYUser.PhonePushEnum phonePush,String channelID,final String osType, final ZYListener.getUserTokenFacebook cb){
		String phonePushStr = null;
		if(phonePush != null){
			phonePushStr = phonePush.getValue();
		}
		this.remoteApi.facebookOauthLogin(ocode, phonePushStr, channelID, osType, new ResponseCallback(){
			public void onResult(String jsonStr) {
				// The Facebook parser is given ocode together with the reply text.
				ParseResult result = errorMessages.parseFacebookToken(ocode,jsonStr);
				ZYUserTokenFacebook payload = null;
				Object payload00 = result.payload;
				if(payload00 != null && payload00 instanceof ZYUserTokenFacebook){
					payload = (ZYUserTokenFacebook) payload00;
				}
				if(result.retCode == 200 && payload != null){
					// The Facebook token is saved in the refresh-token slot and the Facebook user
					// id in the open-id slot, under login way "2".
					saveLoginState(payload.getToken(),payload.getFacebookToken(),"2",payload.getFacebookOauthUserId(),payload.getUserId());
				}
				if(cb != null){
					cb.callBackUserTokenFacebook(payload, result.retCode, result.errorMessage);
				}
			}
		});
	}
	@Override
	public void setUserInfo(String nickName,String msgSwitch,String deviceSwitch,String wechatSwitch,ZYUser.PhonePushEnum phonePush,String channelID,String noDisturbTime,String headProtrait,String ring,String language,int fontSize,String personalInfo,final ZYListener cb){
		String phonePushStr = null;
		if(phonePush != null){
			phonePushStr = phonePush.getValue();
		}
		// Parameters are copied into final locals so the anonymous listener below can use them
		// after login2 completes.
		final String a = nickName;
		final String c = msgSwitch;
		final String d = deviceSwitch;
		final String e = wechatSwitch;
		final String f = phonePushStr;
		final String g = channelID;
		final String h = noDisturbTime;
		final String i = headProtrait;
		final String j = ring;
		final String k = language;
		final int l = fontSize;
		final String m = personalInfo;
		// the email switch is not set through this overload
		if(this.isSessionValid()){
			// Null goes in the second slot, the one the map overload fills from "emailSwitch".
			this.remoteApi.updateUserInfo(a, null, c, d, e, f, g, h, i, j, k, l, m, cb);
		}else{
			// The update is sent from login2's callback whatever retCode it reports.
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.updateUserInfo(a, null, c, d, e, f, g, h, i, j, k, l, m, cb);
				}
			});
		}
	}
	@Override
	public void setUserInfo(HashMap<String, Object> map, ZYListener cb) {
		if(map == null){
			if(cb != null){
				// A null map is answered at once with 202 and no request is made.
				cb.callBackRetcode(202, "map is null");
			}
			return;
		}
		final String a = getMapString(map,"nickname");
		final String b = getMapString(map,"emailSwitch");
		final String c = getMapString(map,"msgSwitch");
		// The "pushSwitch" value fills the same slot as deviceSwitch in the other overload.
		final String d = getMapString(map,"pushSwitch");
		final String e = getMapString(map,"wechatSwitch");
		final String f = getMapString(map,"phonePush");
		final String g = getMapString(map,"channelId");
		final String h = getMapString(map,"noDisturbTime");
		final String i = getMapString(map,"headProtrait");
		final String j = getMapString(map,"ring");
		final String k = getMapString(map,"language");
		// fontSize falls back to 0 when the key is missing or its text is not an integer; for
		// example "16" gives 16, while "big" throws, is caught and leaves 0.
		int ifont = 0;
		try{
			if(map.containsKey("fontSize")){
				Object font = map.get("fontSize");
				ifont = Integer.parseInt(""+font);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		final int l = ifont;
		final String m = getMapString(map,"personalInfo");
		// Final copy of cb for use inside the anonymous listener.
		final ZYListener cb2 = cb;
		if(this.isSessionValid()){
			this.remoteApi.updateUserInfo(a, b, c, d, e, f, g, h, i, j, k, l, m, cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.updateUserInfo(a, b, c, d, e, f, g, h, i, j, k, l, m, cb2);
				}
			});
		}
	}
	@Override
	public void modifyPassword(final String auth,final String newAuth,final ZYListener cb){
		if(this.isSessionValid()){
			this.remoteApi.modifyPassword(auth, newAuth, cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.modifyPassword(auth, newAuth, cb);
				}
			});
		}
	}
	@Override
	public void modifyAccount(final String newAccount, final String verify, final String auth, final ZYListener cb){
		if(this.isSessionValid()){
			this.remoteApi.modifyAccount(newAccount, verify, auth, cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.modifyAccount(newAccount, verify, auth, cb);
				}
			});
		}
	}
	@Override
	public void modifyAuthUser(final String phone,final String accountID,final AuthorityEntity authority,final String auth,final ZYListener cb){
		String authstr = null;
		// A null authority sends null as the authority string.
		if(authority != null){
			// A share time of 0 is replaced with the current epoch time in seconds; this changes
			// the caller's AuthorityEntity, so a second call keeps the first time.
			if(authority.getShareTime() == 0){
				authority.setShareTime(System.currentTimeMillis() / 1000);
			}
			authstr = authority.getJsonStrAuthorityDescription();
		}
		if(this.isSessionValid()){
			this.remoteApi.modifyAuthUser(phone, accountID, authstr, auth, cb);
		}else{
			// Final copies for the listener below; authstr is already built, so the share time is
			// set before any login wait.
			final String a = phone;
			final String b = accountID;
			final String c = authstr;
			final String d = auth;
			login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.modifyAuthUser(a, b, c, d, cb);
				}
			});
		}
	}
	private void wechatBindVerifyCall(final String auth,final String verify,final String openID,final ZYUser.PhonePushEnum phonePush,final String channelID,final String osType,final ZYListener.getThirdBindVerifyResult cb){
		String phonePushStr = null;
		if(phonePush != null){
			phonePushStr = phonePush.getValue();
		}
		remoteApi.facebookGetBindAccountVerify(auth, verify, openID, phonePushStr, channelID, osType, cb);
	}
	@Override
	public void getModifyAccountVerify(final String phone,final String auth,final ZYListener.getModifyAccountVerifyResult cb){
		if(this.isSessionValid()){
			this.remoteApi.getModifyAccountVerify(phone, auth, cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.getModifyAccountVerify(phone, auth, cb);
				}
			});
		}
	}
	@Override
	public void getRegistVerify(String phone,String auth,ZYListener cb){
		// Sent without a session check or login2.
		this.remoteApi.getRegistVerify(phone, auth, cb);
	}
	@Override
	public void wechatGetBindAccountVerify(final String auth,final String verify,final String openID,final ZYUser.PhonePushEnum phonePush,final String channelID,final String osType,final ZYListener.getThirdBindVerifyResult cb){
		String phonePushStr = null;
		if(phonePush != null){
			phonePushStr = phonePush.getValue();
		}
		this.remoteApi.wechatGetBindAccountVerify(auth, verify, openID, phonePushStr, channelID, osType, cb);
	}
	@Override
	public void wechatBindAccount(final String auth,final String verify,final String openID,final String oOpenID,final ZYUser.PhonePushEnum phonePush,final String channelID,final String osType,final ZYListener.getStringInfo cb) {
		String phonePushStr = null;
		if(phonePush != null){
			phonePushStr = phonePush.getValue();
		}
		this.remoteApi.wechatBindAccount(auth,verify , openID, oOpenID, phonePushStr, channelID, osType, cb);
	}
	private void wechatBindAccountWhenReady(final String auth,final String verify,final String openID,final String oOpenID,final ZYUser.PhonePushEnum phonePush,final String channelID,final String osType,final ZYListener.getStringInfo cb) {
		String phonePushStr = null;
		if(phonePush != null){
			phonePushStr = phonePush.getValue();
		}
		this.remoteApi.facebookBindAccount(auth, verify, openID, oOpenID, phonePushStr, channelID, osType, cb);
	}
	//get current user info;
	@Override
	public void getUserInfo(final ZYListener.getUserInfo api){
		if(this.isSessionValid()){
			// Called directly with a valid session; otherwise the fetch waits for login2 to report
			// back.
			remoteApi.getUserInfo(api);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.getUserInfo(api);
				}
			});
		}
	}
	/**
	 * @param auth  user authentication
	 * @param cb list of the user's accounts
	 */
	@Override
	public void getUserList(final String auth,final ZYListener.getUserList cb){
		if(this.isSessionValid()){
			// Same session-or-login2 pattern, calling remoteApi.getUserList.
			remoteApi.getUserList(auth, cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.getUserList(auth, cb);
				}
			});
		}
	}
	private void getUserListWhenReady(final String auth,final ZYListener.getUserList cb){
		if(this.isSessionValid()){
			remoteApi.queryUserList(auth, cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.queryUserList(auth, cb);
				}
			});
		}
	}
	@Override
	public void deleteUser(final String auth,final ZYListener cb){
		if(this.isSessionValid()){
			remoteApi.deleteUser(auth, cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.deleteUser(auth, cb);
				}
			});
		}
	}
	//first step of forget password
	@Override
	public void getForgetPwdVerify(final String phone,final String auth,final ZYListener.getVerifyCodeResult cb){
		if(this.isSessionValid()){
			this.remoteApi.getForgetPwdVerify(phone, auth, cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.getForgetPwdVerify(phone, auth, cb);
				}
			});
		}
	}
	//second step of forget password
	@Override
	public void forgetPwdAndSetNew(final String code, final String newpwd, final String phone, final ZYListener cb){
		if(this.isSessionValid()){
			this.remoteApi.forgetPassword(code, newpwd, phone, cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.forgetPassword(code, newpwd, phone, cb);
				}
			});
		}
	}
	@Override
	public void modifyOSPush(final String auth,final String osType,final ZYListener cb){
		if(this.isSessionValid()){
			this.remoteApi.modifyOsPush(auth, osType, cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.modifyOsPush(auth, osType, cb);
				}
			});
		}
	}
	@Override
	public void wechatRemovePublic(final ZYListener cb){
		if(this.isSessionValid()){
			this.remoteApi.removeWechatPublic(cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.removeWechatPublic(cb);
				}
			});
		}
	}
	@Override
	public void wechatRemoveOauth(final ZYListener cb){
		if(this.isSessionValid()){
			this.remoteApi.removeWechatOauth(cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.removeWechatOauth(cb);
				}
			});
		}
	}
	@Override
	public void authorizeUser(final String did, final String af1, final AuthorityEntity authority, final String auth, final ZYListener.authToUser cb){
		String authstr = null;
		if(authority != null){
			if(authority.getShareTime() == 0){
				authority.setShareTime(System.currentTimeMillis() / 1000);
			}
			authstr = authority.getJsonStrAuthorityDescription();
		}
		if(this.isSessionValid()){
			// The request carries the device id, af1, the authority string or null, and auth.
			remoteApi.authorizeUser(did, af1, authstr, auth, cb);
		}else{
			final String a = did;
			final String b = af1;
			final String c = authstr;
			final String d = auth;
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode,String errorMessage) {
					remoteApi.authorizeUser(a, b, c, d, cb);
				}
			});
		}
	}
	private void authorizeWhenReady(final String did, final String af1, final AuthorityEntity authority, final String auth, final ZYListener.authToUser cb){
		String authstr = null;
		if(authority != null){
			if(authority.getShareTime() == 0){
				authority.setShareTime(System.currentTimeMillis() / 1000);
			}
			authstr = authority.getJsonStrAuthorityDescription();
		}
		if(this.isSessionValid()){
			remoteApi.authorizeUserToB(did, af1, authstr, auth, cb);
		}else{
			final String a = did;
			final String b = af1;
			final String c = authstr;
			final String d = auth;
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode,String errorMessage) {
					remoteApi.authorizeUserToB(a, b, c, d, cb);
				}
			});
		}
	}
	private void authorizeUserWhenReady(final String did, final String af1, final String authority, final String auth, final ZYListener.authToUser cb){
		if(this.isSessionValid()){
			this.remoteApi.authorizeUser(did, af1, authority, auth, cb);
		}else{
			final String a = did;
			final String b = af1;
			final String c = authority;
			final String d = auth;
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode,String errorMessage) {
					remoteApi.authorizeUser(a, b, c, d, cb);
				}
			});
		}
	}
	
	private void modifyAuth(final String did, final String af1, final AuthorityEntity authority, final String auth, final ZYListener cb){
		String authstr = null;
		if(authority != null){
			if(authority.getShareTime() == 0){
				authority.setShareTime(System.currentTimeMillis() / 1000);
			}
			authstr = authority.getJsonStrAuthorityDescription();
		}
		if(this.isSessionValid()){
			this.remoteApi.modifyAuthUserToB(did, af1, authstr, auth, cb);
		}else{
			final String a = did;
			final String b = af1;
			final String c = authstr;
			final String d = auth;
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode,String errorMessage) {
					remoteApi.modifyAuthUserToB(a, b, c, d, cb);
				}
			});
		}
	}
	@Override
	public void unAuthorizeUser(final String did, final String af1, final ZYListener cb){
		if(this.isSessionValid()){
			remoteApi.unAuthorizeUser(did, af1, cb);
		}else{
			final String a = did;
			final String b = af1;
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode,String errorMessage) {
					remoteApi.unAuthorizeUser(a, b, cb);
				}
			});
		}
	}
	@Override
	public void setDevPushEmail(final String adpe,final String did,final ZYListener cb){
		if(this.isSessionValid()){
			this.remoteApi.setPushEmail(adpe, did, cb);
		}else{
			final String a = adpe;
			final String b = did;
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.setPushEmail(a, b, cb);
				}
				
			});
		}
	}
	@Override
	public void moveDevToUser(final String from,final String to,final String did,final ZYListener cb){
		if(this.isSessionValid()){
			this.remoteApi.moveDevToUser(from, to, did, cb);
		}else{
			final String a = from;
			final String b = to;
			final String c = did;
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.moveDevToUser(a, b, c, cb);
				}
				
			});
		}
	}
	private void modifyAuthWhenReady(final String did, final String af1, final String authority, final String auth, final ZYListener cb){
		if(this.isSessionValid()){
			this.remoteApi.modifyAuthUser(did, af1, authority, auth, cb);
		}else{
			final String a = did;
			final String b = af1;
			final String c = authority;
			final String d = auth;
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode,String errorMessage) {
					remoteApi.modifyAuthUser(a, b, c, d, cb);
				}
			});
		}
	} 
	
/////////////////////////////////////////////商店///////////////////////////////////////////////////////////
	@Override
	public void getDevChargeInfos(final ZYListener.getChargeInfoList cb){
		if(this.isSessionValid()){
			this.remoteApi.getChargeInfos(cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.getChargeInfos(cb);
				}
			});
		}
	}
	@Override
	public void getSMSChargeInfos(final ZYListener.getChargeInfoSMSList cb){
		// Sent directly, with no session check.
		this.remoteApi.getSMSChargeInfos(cb);
	}	
	@Override
	public void getDevChargePayPrice(String comsumerItems,final ZYListener.getPriceForChargeInfo cb){
		// Final copy so the listener can send the same items after login2 reports back.
		final String a = comsumerItems;
		if(this.isSessionValid()){
			this.remoteApi.getPriceForChargeInfo(comsumerItems, cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.getPriceForChargeInfo(a, cb);
				}
			});
		}
	}
	@Override
	public void getSMSChargePayPrice(String comsumerItems,final ZYListener.getPriceForChargeInfoSMS cb){
		// Sent directly, with no session check.
		this.remoteApi.getPriceForChargeInfoSMS(comsumerItems, cb);
	}
	@Override
	public void buyDevCharge(String comsumerItems,String comsumerprice,final ZYListener.orderToBuyCharge cb){
		final String a = comsumerItems;
		final String b = comsumerprice;
		if(this.isSessionValid()){
			this.remoteApi.buyCharge(a, b, cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.buyCharge(a, b, cb);
				}
				
			});
		}
	}
	@Override
	public void buySMSCharge(String comsumerItems,String comsumerPrice,final ZYListener.orderToBuyCharge cb){
		// Sent directly, with no session check.
		this.remoteApi.buySmsCharge(comsumerItems, comsumerPrice, cb);
	}
	@Override
	public void buyDevChargeNo(String comsumerItems,String comsumerprice,final ZYListener cb){
		final String a = comsumerItems;
		final String b = comsumerprice;
		if(this.isSessionValid()){
			this.remoteApi.buyChargeNo(a, b, cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.buyChargeNo(a, b, cb);
				}
				
			});
		}
	}
	@Override
	public void buySMSChargeNo(String comsumerItems,String comsumerPrice,final ZYListener cb){
		// Sent directly, with no session check.
		this.remoteApi.buySmsChargeNo(comsumerItems, comsumerPrice, cb);
	}
	@Override
	public void deleteDevCharge(String chargeInfoId,ChargeInfoDev.ChargeTypeEnum chargeInfoType,final ZYListener cb){
		final String a = chargeInfoId;
		String infoType = null;
		// A null charge type is sent as "0"; otherwise the enum's value is turned into text, for
		// example a value of 1 becomes "1".
		if(chargeInfoType == null){
			infoType = "0";
		}else{
			infoType = "" + chargeInfoType.getValue() ;
		}
		final String b = infoType;
		if(this.isSessionValid()){
			this.remoteApi.deleteCharge(a, b, cb);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.deleteCharge(a, b, cb);
				}
			});
		}
	}	
	@Override
	public void getDevChargePurchasedInfoMap(final String devid,final ZYListener.getPurchasedChargeInfoMap api){
		if(this.isSessionValid()){
			this.remoteApi.getPurchasedChargeInfoMap(devid, api);
		}else{
			this.login2(new ZYListener(){
				public void callBackRetcode(int retCode, String errorMessage) {
					remoteApi.getPurchasedChargeInfoMap(devid, api);
				}
			});
		}
	}
}

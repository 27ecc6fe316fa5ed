package com.alnolor.sdk;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.ZYUserToken;
import com.alnolor.sdk.utils.HttpRequestManager;
import com.alnolor.sdk.utils.JsonResponseParser;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call builds a JSON body with tenantId as a string and version "3.0.0", posts it to the SDK
 * base URL plus an endpoint name, and hands the parsed retcode to sdk.handleLoginCode.
 */
public class CloudApi {
	private static CloudApi instance;
	private ZYBaseSDK sdk;
	JsonResponseParser responseParser;
	private HttpRequestManager httpClient;

	
	protected final void queryUserList(String keyhash, final ZYListener.getUserList listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("token", sdk.getZotToken());
			jsonObject.put("keyhash", keyhash);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "getUserListToB";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				// The same body is parsed twice, once for the share list and once for the
				// temporary shares; only the first result supplies retcode and errorMessage.
				JsonResponseParser.ParseResult result1 = responseParser.parseAuthorityShare(content);
				JsonResponseParser.ParseResult result2 = responseParser.parseTempShares(content);
				int retcode = result1.retCode;
				List shareList = null;
				List tempShareList = null;
				// On any retcode but 200 the listener gets null for both lists, never empty lists.
				if (retcode == 200) {
					Object o1 = result1.payload;
					Object o2 = result2.payload;
					if (o1 instanceof List) {
						shareList = (List) o1;
					}
					if (o2 instanceof List) {
						tempShareList = (List) o2;
					}
				}
				if (listener != null) {
					listener.callBackUserList(shareList, tempShareList, retcode, result1.errorMessage);
				}
				// Unlike the other calls, handleLoginCode runs after the listener here.
				sdk.handleLoginCode(retcode);
			}
		});
	}


	
	protected final void deleteTempUser(String tempShareId, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("tempShareId", tempShareId);
			jsonObject.put("token", sdk.getZotToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "deleteTempUser";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				JsonResponseParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				// handleLoginCode sees the retcode before the listener does.
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}

	protected final void sendFeedback3(String msg, String contact, final ZYListener listener) {
		 
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("contact", contact); 	//String	联系方式
			jsonObject.put("content", msg);   	    //String	反馈内容
			jsonObject.put("token", sdk.getZotToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "feedback";
		httpClient.submitAsync( 3000,url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				JsonResponseParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}

	
	protected final void setTriggerSwitch(String keyhash, String triggerId, String triggerSwitch, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("keyhash", keyhash);
			jsonObject.put("token", sdk.getZotToken());
			jsonObject.put("triggerId", triggerId);
			jsonObject.put("triggerSwitch", triggerSwitch);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "setTriggerSwitch";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				JsonResponseParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}

	protected final void openModifyAuthUser(String keyhash, String authUserId, String authority, String remark, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			// A null, blank or brace-less authority is replaced with a default of type "0" stamped
			// with the current time in seconds, e.g. 1700000000123 ms gives
			// "shareTime":"1700000000".
			if ((authority == null)
					|| (authority.trim().length() == 0)
					|| (!authority.contains("{"))) {
				authority = "{\"type\":\"0\",\"shareTime\":\""
						+ System.currentTimeMillis() / 1000L + "\"}";
			} else if (!authority.contains("shareTime")) {
				try {
					// With no closing brace, substring(0, -1) throws and the empty catch leaves
					// authority as it was passed.
					int lastIndexOf = authority.lastIndexOf("}");
					if (lastIndexOf < authority.length()) {
						authority = authority.substring(0, lastIndexOf);
						authority += ",\"shareTime\":\""
								+ System.currentTimeMillis() / 1000L + "\"}";
					}
				} catch (Exception e) {
				}
			}
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("token", sdk.getZotToken());
			jsonObject.put("authority", authority);
			jsonObject.put("authUserId", authUserId);
			jsonObject.put("remark", remark);
			jsonObject.put("keyhash", keyhash);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "openModifyAuthUser";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				
				JsonResponseParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}



	/**
	 * The raw callback goes to the caller, so the response is not parsed here and handleLoginCode
	 * is not called.
	 */
	public final void facebookOauthLogin(String fbAccessToken, String phonePush, String channelId, String language, final HttpRequestManager.ResponseCallback listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("facebookToken", fbAccessToken);
			jsonObject.put("phonePush", phonePush);
			jsonObject.put("channelId", channelId);
			jsonObject.put("language", language);
			// These login calls send no token; they send the phone keyhash instead.
			jsonObject.put("keyhash", sdk.getPhoneKeyhash());
			// signJson runs after every field is in place; add new fields above it.
			sdk.signJson(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "facebookOauthLogin";
		httpClient.enqueueJson(url, jsonObject, listener);
	}

	public final void facebookBindAccount(String fbAccessToken, String account, String password, String verifyCode,  String phonePush, String channelId, String language, final ZYListener.getStringInfo listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("facebookToken", fbAccessToken);
			jsonObject.put("account", account);
			jsonObject.put("password", password);
			jsonObject.put("verifyCode", verifyCode);
			jsonObject.put("phonePush", phonePush);
			jsonObject.put("channelId", channelId);
			jsonObject.put("language", language);
			jsonObject.put("keyhash", sdk.getPhoneKeyhash());
			// signJson runs after every field is in place; add new fields above it.
			sdk.signJson(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "facebookBindAccount";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				JsonResponseParser.ParseResult result = responseParser.parseToken(content);
				Object payload = result.payload;
				int retcode = result.retCode;
				String userId = null;
				// The token is stored only when the payload is a ZYUserToken with a non-null
				// token; otherwise userId stays null for the listener.
				if (payload != null && payload instanceof ZYUserToken) {

					ZYUserToken userToken = (ZYUserToken) payload;
					userId = userToken.getUserId();
					if (userToken.getToken() != null) {
						// The new token is stored before handleLoginCode and the listener run, so
						// both see the fresh token.
						sdk.setZotToken(userToken.getToken());
					}
				}
				sdk.handleLoginCode(retcode);

				if (listener != null)
					listener.callBackString(userId, retcode, result.errorMessage);
			}
		});
	}

	
	public final void facebookRemoveOauth(final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("token", sdk.getZotToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "facebookRemoveOauth";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				JsonResponseParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				// A successful unbind while the login way is "2" is also reported to
				// handleLoginCode as 203, after the real retcode.
				if (retcode == 200 && "2".equals(sdk.getLoginWay())) {
					sdk.handleLoginCode(203);
				}
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}

	
	protected final void deleteCustomerTrigger(String triggerId, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("triggerId", triggerId);
			jsonObject.put("token", sdk.getZotToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "deleteCustomerTrigger";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				
				JsonResponseParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}



	protected final void openUnAuthorizeUser(String keyhash, String authUserId, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("token", sdk.getZotToken());
			jsonObject.put("authUserId", authUserId);
			jsonObject.put("keyhash", keyhash);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "openUnAuthorizeUser";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				JsonResponseParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}

	
	protected final void modifyScene(String sceneId, String sceneName, String remark, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("sceneId", sceneId);
			jsonObject.put("sceneName", sceneName);
			jsonObject.put("remark", remark);
			jsonObject.put("token", sdk.getZotToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "modifyScene";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				JsonResponseParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}

	
	protected final void modifyAuthUser(String keyhash, String authUserId, String authority, String remark, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			// Same authority normalisation as openModifyAuthUser; keep the two in step.
			if ((authority == null)
					|| (authority.trim().length() == 0)
					|| (!authority.contains("{"))) {
				authority = "{\"type\":\"0\",\"shareTime\":\""
						+ System.currentTimeMillis() / 1000L + "\"}";
			} else if (!authority.contains("shareTime")) {
				try {
					int lastIndexOf = authority.lastIndexOf("}");
					if (lastIndexOf < authority.length()) {
						authority = authority.substring(0, lastIndexOf);
						authority += ",\"shareTime\":\""
								+ System.currentTimeMillis() / 1000L + "\"}";
					}
				} catch (Exception e) {
				}
			}
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("token", sdk.getZotToken());
			jsonObject.put("authority", authority);
			jsonObject.put("authUserId", authUserId);
			jsonObject.put("remark", remark);
			jsonObject.put("keyhash", keyhash);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "modifyAuthUser";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				JsonResponseParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}


	public final void inviteUserToGroup(String groupId, String account, final ZYListener listener) {
		// An empty or null groupId is rejected locally with 202 and no request is sent; account is
		// not checked.
		if ((groupId == null) || (groupId.length() == 0)) {

			if (listener != null) listener.callBackRetcode(202, "invalid params");

			return;
		}
		JSONObject jsonObject = createParams(new String[]{"groupId", "account"}, new String[]{groupId, account});
		String url = sdk.getZotUrlBaseStr() + "inviteUserJoinUserGroup";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				
				JsonResponseParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				Object payload = result.payload;
				sdk.handleLoginCode(retcode);
				if (listener != null) {
					// With no error message, the payload text is passed instead, so a null payload
					// arrives as the string "null".
					listener.callBackRetcode(retcode, result.errorMessage == null ? String.valueOf(payload): result.errorMessage);
				}
			}
		});
	}

	
	protected final void unAuthorizeUserToB(String keyhash, String authUserId, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("token", sdk.getZotToken());
			jsonObject.put("authUserId", authUserId);
			jsonObject.put("keyhash", keyhash);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "unAuthorizeUserToB";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				
				JsonResponseParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}
}

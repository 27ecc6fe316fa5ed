/*
 * Starts Firebase Cloud Messaging and maps the SDK's tag operations onto FCM topic subscriptions.
 * startPush runs start, which initializes the default FirebaseApp and checks Google Play services.
 * It then enables auto-init and asks for the registration token asynchronously. A token is stored
 * in registID and reported through InternalZYITPushMessageListener.onBind; a failure is reported
 * through onBindError. setTags, addTag and deleteTag call FCM subscribe or unsubscribe and pass
 * each result to the caller's OnCallbackAboutTopicTag, which may be null. Listing tags, the
 * topic-callback setter and aliases do nothing here.
 */
package com.norterix.pushsdk.googlefcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norterix.pushsdk.InternalZYITPushMessageListener;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.OnCallbackAboutTopicTag;
import com.norterix.pushsdk.ZYITPushSDKDao;

import java.util.List;

public class PushGoogleFCMUtil implements ZYITPushSDKDao {
    private static final String TAG =PushGoogleFCMUtil.class.getSimpleName();
    /**
     * Context from the constructor, used for Firebase initialization and the Play services check.
     */
    private Context context;
    private static final int REQ_CODE_INIT_APIKEY_PhoneState= 1;
    public PushGoogleFCMUtil(Context _con) {
        context = _con;
    }
    protected boolean start() {

        try {
            // Any exception from initialization is only printed, so start still goes on to request
            // a token.
            FirebaseApp myFirebaseApp=  FirebaseApp.initializeApp(context);
            Log.d(TAG,  context +"....init my firebaseApp:" +myFirebaseApp);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        // Enables auto-init only when Play services report SUCCESS, and swallows its own
        // exceptions.
        startPushImpl();
        // A count of exactly one means only the default app created above is registered; the two
        // branches differ only in log level and text.
        if(FirebaseApp.getApps(context).size()==1) {//只有自己的
            Log.e(TAG, "to start FCM push.getAboutGoogleApps(使用谷歌服务的APP):" + FirebaseApp.getApps(context) +"no google firebaseApp...没有其他的谷歌FirebaseAPP");
        } else {
            Log.d(TAG, "to start FCM push.getAboutGoogleApps(使用谷歌服务的APP):" + FirebaseApp.getApps(context));
        }
        // The boolean result is ignored here; the call only logs whether Play services are
        // available.
        onCheckGooglePlayServices();
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            // getToken is asynchronous, so start returns before the token is known; callers learn
            // the outcome only through onBind or onBindError.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            Log.i(TAG, "getToken.success？=" + task.isSuccessful() + " ,task=" + task);
                            try {
                                if (task.isSuccessful()) {
                                    // The token is kept in registID and handed to the shared
                                    // listener under the Google ROM type.
                                    registID = task.getResult();
                                    InternalZYITPushMessageListener.getInstance().onBind(OSUtils.ROM_TYPE.Other_Google, registID);
                                } else {
                                    Log.w(TAG, "getToken.failure=" + task.isSuccessful() + " ,exp=" + task.getException());
                                    InternalZYITPushMessageListener.getInstance().onBindError(OSUtils.ROM_TYPE.Other_Google,"failure getGoogleToken ,exp=" + task.getException());
                                    try {
                                        // getException may be null, and getResult throws on a
                                        // failed task; either case falls into the inner catch,
                                        // which only logs.
                                        task.getException().printStackTrace();
                                        Log.w(TAG, "getToken.success=" + task.isSuccessful() + " " + task.getResult() + " ,exp=" + task.getException());
                                    } catch (Exception exp) {
                                        Log.e(TAG, "google.getResult exp:" + exp);
                                        exp.printStackTrace();
                                    }
                                }
                                // On a failed task getResult throws here and the outer catch
                                // swallows it, so this line is logged only for successful tasks.
                                Log.i(TAG, "getToken.success=" + task.isSuccessful() + " " + task.getResult() + " ,exp=" + task.getException());
                            }catch(Exception exp){
                                exp.printStackTrace();
                            }
                        }
                    }).addOnFailureListener((new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // The failure is only logged here; the complete listener above has already
                    // reported it through onBindError.
                    Log.w(TAG, "getToken.failure.exp=" + e);
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            }));
            // Returns true once the listeners are attached, even if the token later fails. It
            // returns false only when FirebaseMessaging setup or attaching the listeners throws.
            return true;
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return false;

    }

    private void  startPushImpl() {
        try {
            if (onCheckGooglePlayServices()) {
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other code is logged and gives false,
     * with one extra log line when the code counts as user resolvable.
     */
    private boolean onCheckGooglePlayServices() {
        boolean supported = false;
        int errorCode= GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
        if (errorCode == ConnectionResult.SUCCESS) {
            Log.d(TAG, "supported..支持谷歌服务");
            supported = true;
        } else {
            Log.d(TAG, "unsupported...异常：谷歌服务不支持 " + errorCode);
            if(GoogleApiAvailabilityLight.getInstance().isUserResolvableError(errorCode)) {
                Log.d(TAG, "unsupported..异常：谷歌服务无法通过用户解决 " + errorCode);
            }
        }
        return supported;
    }
    /**
     * Last FCM token from start, written in the token callback and not read elsewhere in this
     * class.
     */
    private String registID;

    @Override
    public boolean startPush() {
        return  start();
    }

    @Override
    public void setOnCallbackAboutTopicTag(OnCallbackAboutTopicTag onCallbackListTag) {

    }

    /**
     * The three onResult helpers call the callback only when it is non-null, so every tag method
     * accepts a null callback.
     */
    void onResultAddTag(boolean bo,String desc,
                        OnCallbackAboutTopicTag onCallbackListTag) {
        if(onCallbackListTag!=null) {
            onCallbackListTag.onResultAddTag(bo, desc);
        }

    }
    void onResultDeleteTag(boolean boo,String desc,
                           OnCallbackAboutTopicTag onCallbackListTag) {
        if(onCallbackListTag!=null) {
            onCallbackListTag.onResultDeleteTag(boo, desc);
        }
    }
    void onResultListTag(List<String> tags,
                         OnCallbackAboutTopicTag onCallbackListTag) {
        if (onCallbackListTag != null) {
            onCallbackListTag.onResultListTag(tags);
        }
    }

    @Override
    public void  setTags(List<String> tags, OnCallbackAboutTopicTag onCallbackListTag) {
        // A null or empty list gives one failed add report and subscribes nothing.
        if(tags==null || tags.size()==0) {
            onResultAddTag(false,"invalid tag",onCallbackListTag);
            return;
        }
        Log.i(TAG, "HuaWei Push toSubscribe:" + tags);
        if(tags!=null) {
            // Each tag goes through addTag, so the callback gets one onResultAddTag per tag, in
            // completion order, and an empty tag in the list fails on its own.
            for (String tag : tags) {
                addTag(tag,onCallbackListTag);
            }
        }
    }
    @Override
    public void  addTag(String tag, OnCallbackAboutTopicTag onCallbackListTag) {
        if(tag==null|| tag.length()==0) {
            onResultAddTag(false,"invalid tag",onCallbackListTag);
            return ;
        }
        // Subscribes this app instance to the FCM topic named by the tag; the callback gets "ok"
        // or "exp:" plus the task's exception.
        FirebaseMessaging.getInstance().subscribeToTopic(tag)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        onResultAddTag(task.isSuccessful(),(task.isSuccessful()?"ok":"exp:"+task.getException()),onCallbackListTag);
                    }
                });
    }

    @Override
    public void  deleteTag(String tag, OnCallbackAboutTopicTag onCallbackListTag) {
        if(tag==null|| tag.length()==0) {
            onResultDeleteTag(false,"invalid tag",onCallbackListTag);
            return;
        }
        // Unsubscribes from the topic and reports "ok" or the exception text through
        // onResultDeleteTag.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(tag)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        onResultDeleteTag(task.isSuccessful(),(task.isSuccessful()?"ok":"exp:"+task.getException()),onCallbackListTag);
                    }
                });
    }

    @Override
    public void getAllTag(OnCallbackAboutTopicTag onCallbackListTag) {
    }

    /**
     * Aliases are not handled on the FCM path; always returns false.
     */
    @Override
    public boolean  setAlias(List<String> alais, OnCallbackAboutTopicTag onCallbackListTag) {
        return false;
    }
}

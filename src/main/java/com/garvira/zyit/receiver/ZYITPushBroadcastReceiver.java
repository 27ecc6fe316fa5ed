/*
 * Handles push broadcasts. Bind broadcasts carry a push token that is stored on the main activity
 * and applied to the app's push routing. Message broadcasts are parsed into a title, message,
 * device keyhash, attribute value and timestamp from plain extras and an optional JSON extraData.
 * An attribute value starting with 0 or 2 dismisses the head toast; otherwise, given a keyhash, a
 * fresh message with a non-zero flag shows a head toast whose buttons call clickToDevCtrol, and a
 * tapped notification calls it directly. clickToDevCtrol may send an answer or reject command,
 * then opens MainActivity and schedules a foreground check 500 ms later.
 */
package com.garvira.zyit.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.PromiseImpl;
import com.garvira.MainActivity;
import com.garvira.MainApplication;
import com.garvira.zyit.ZYAccountModule;
import com.garvira.zyit.services.windowToast.FloatWindowManager;
import com.garvira.zyit.services.windowToast.WindowHeadToast;
import com.alnolor.sdk.ZYAccountSDK;
import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.zy.event.ZYEventQOSType;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.ZYITPushUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送 广播
 * 收取通知消息
 */
public class ZYITPushBroadcastReceiver extends BroadcastReceiver {

    private String TAG= "PushReceiver";
    /**
     * Static, so one head toast is shared by every receiver instance and can be dismissed by a
     * later broadcast.
     */
    private static WindowHeadToast windowHeadToast;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in a field because clickToDevCtrol, controlDevToSendStrAttr and the posted
        // runnables use it; those methods need onReceive to have run first.
        this.context=context;
        Bundle bundle = intent.getExtras();
        Log.d("NewtonRN.PushReceiver",this.hashCode()+":" + intent.getAction() + ",data=" + bundle
                +" ,keys="+(bundle==null?"":Arrays.toString(bundle.keySet().toArray())));
        if (bundle==null) return;
        int flag = 0;
        String os = bundle.getString("os");
        Date date = new Date();
        MainApplication.getInstance().appendPushLogInfo("~"+date.getMinutes()+":"+date.getSeconds()+"::broadcast/"+os+"/f:"+ZYITPushUtils.getInstance().isShouldForceDefaultPush()+"/should:"+ZYITPushUtils.getInstance().getRequestOSType());
        // A bind broadcast only updates the push token and stops here, before any toast is
        // created.
        if(bundle.containsKey("onBind")) {

            ArrayList<String> list = new ArrayList();
            list.addAll(bundle.keySet());
            for(int i=0;i<list.size();i++){
                Log.d(TAG,"20220531 test NewtonRNPush.PushReceiver.AboutPushTest:"+list.get(i)+"="+bundle.get(list.get(i))+".");
            }
            onBind(context,os,bundle.getString("onBind"));
            return ;
        }
        if (windowHeadToast ==null){
            windowHeadToast = WindowHeadToast.getInstance(context);
        }
        // flag stays 0 when absent, and a flag of 0 later means no head toast is shown.
        if (bundle.containsKey("flag")){
            flag = bundle.getInt("flag");
        }

        String title = null;
        String message=null;
        String extraData = null;
        if (bundle.containsKey("message")){
            message=bundle.getString("message");
        }
        if (bundle.containsKey("content")){
            message=bundle.getString("content");
        }else if (message==null||message.length()==0){
            message=bundle.getString("content");
        }
        if (bundle.containsKey("title")){
            title=bundle.getString("title");
        }
        if (bundle.containsKey("extraData")){
            extraData=bundle.getString("extraData");
        }
        if(bundle.containsKey("onReceivedMsg")){
            Log.d("NewtonRN.PushReceiver",flag+" 接收推送消息或透传："+bundle+" ，thread="+Thread.currentThread().getName());
        }
        String keyhash = null;
        String Event = null;
        String eventValue = null;
        long time = -1;
        // For a tapped notification the later keys win: attr over a, value over v, time over t.
        if(bundle.containsKey("onReceivedMsgClick")){
            if (bundle.containsKey("keyhash")){
                keyhash=bundle.getString("keyhash");
            }
            if (bundle.containsKey("a")){
                Event=bundle.getString("a");
            }
            if (bundle.containsKey("attr")){
                Event=bundle.getString("attr");
            }
            if (bundle.containsKey("v")){
                eventValue=bundle.getString("v");
            }
            if (bundle.containsKey("value")){
                eventValue=bundle.getString("value");
            }
            if (bundle.containsKey("t")){
                time=bundle.getLong("t");
            }
            if (bundle.containsKey("time")){
                time=bundle.getLong("time");
            }
            Log.d("NewtonRN.PushReceiver","点击通知栏："+bundle+" ，thread="+Thread.currentThread().getName());
        }


        // The text is resolved again in the order message, content, description, so description
        // wins when several are present.
        if (bundle.containsKey("message")){
            message=bundle.getString("message");
        }else if (message==null||message.length()==0){
            message=bundle.getString("message");
        }
        if (bundle.containsKey("content")){
            message=bundle.getString("content");
        }else if (message==null||message.length()==0){
            message=bundle.getString("content");
        }
        if (bundle.containsKey("description")){
            message=bundle.getString("description");
        }else if (message==null||message.length()==0){
            message=bundle.getString("description");
        }
        if (bundle.containsKey("title")){
            title=bundle.getString("title");
        }
        // JSON extraData overrides the plain extras. The keyhash falls back through keyhash, k and
        // dev, and the value through value, attrValue and v. The time falls back through time,
        // timestamp and t while it is not positive. Title and content default to the values
        // already found.
        if(extraData!=null){

            // A parse failure only prints the stack trace, leaving whatever fields were set before
            // it.
            try {
                JSONObject json = new JSONObject(extraData);
                keyhash = json.optString("keyhash",null);
                if(keyhash==null)keyhash=json.optString("k",null);
                if(keyhash==null)keyhash=json.optString("dev",null);
                Event = json.optString("attr");
                if(Event==null)Event=json.optString("a");
                eventValue = json.optString("value",null);
                if(eventValue==null)eventValue=json.optString("attrValue",null);
                if(eventValue==null)eventValue=json.optString("v",null);
                time = json.optLong("time",-1);
                if(time<=0)time = json.optLong("timestamp",-1);
                if(time<=0)time = json.optLong("t",-1);
                title = json.optString("title",title);
                message = json.optString("content",message);
                if (message==null||message.length()==0){
                    message = json.optString("message",message);
                }
                if (message==null||message.length()==0){
                    message = json.optString("description",message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("NewtonRN.PushReceiver"+flag,Event+" 有附加消息哦. extraData："+extraData+" ，thread="+Thread.currentThread().getName());
        }
        // Without a keyhash the value is read as a comma list. A first item of 0 (answered) or 2
        // (rejected) closes the head toast and ends handling. Otherwise, with four or more items,
        // the fourth is the keyhash; for example "1,x,y,KH" gives KH.
        if (eventValue!=null && keyhash==null){
            String[] valuess=eventValue.split(",");
            String flagStr = valuess[0];
            if (flagStr.equals("0") || flagStr.equals("2")){
                Log.i(TAG,flagStr.equals("0")?"已接听":flagStr.equals("2")?"已拒接":flagStr);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (windowHeadToast != null) windowHeadToast.dismiss();
                    }
                });
                return;
            }else if (valuess.length>=4){
                keyhash=valuess[3];
            }
        }
        // The value minus its first character, e.g. "1abc" gives "abc"; clickToDevCtrol prefixes 0
        // or 2 to it to answer or reject.
        String prev6Letter;
        if (eventValue==null){
            prev6Letter="";
        }else {
            prev6Letter=eventValue.substring(1);
        }
        if (keyhash==null){
            Log.w(TAG,title+". keyhash is null. "+message);
            return ;//若key为空，不处理呼叫消息
        }
        //显示头部浮空toast
        if (message!=null && flag!=0 ){
            // Only a missing or non-positive time, or one at most 10000 ms old, passes; a message
            // 12 s old is dropped.
            if(!(time<=0 || System.currentTimeMillis()-time <=10000)) {
                Log.w(TAG,title+".notification or through timeout . "+(System.currentTimeMillis()-time)/1000);
                return;
            }

            String finalKeyhash = keyhash;
            String finalMessage = message;
            String finalTitle = title;
            String finalPrev6Letter = prev6Letter;

            // Posted to the main looper; the click callback receives the button type and remark
            // and passes them on with the captured keyhash and suffix.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    FloatWindowManager.getInstance().applyOrShowFloatWindow(context);
                    if (windowHeadToast ==null)
                        windowHeadToast = WindowHeadToast.getInstance(context);
                    if (windowHeadToast!=null )
                        windowHeadToast.showCustomToast(MainApplication.getInstance().isForeground(), finalTitle, finalMessage, (clickType,remark) ->clickToDevCtrol(finalKeyhash, finalPrev6Letter, clickType,remark));
                }
            });
        }else {
            Log.w("PushReceiver","这不是透传哦。show head windowToast :"+"title="+title+" ,"+"message="+message+",keyhash="+keyhash);
            // Without a toast, only a notification tap leads to control, with click type 0, which
            // sends no command.
            if(bundle.containsKey("onReceivedMsgClick")) {
                clickToDevCtrol(keyhash, prev6Letter, 0,"click notification");
            }
        }

    }

    private Context context;
    TimerTask timerTask;
    /**
     * One timer per receiver instance; each scheTimer call replaces timerTask and adds another
     * one-shot task.
     */
    Timer timer=new Timer();


    /**
     * When the device is unknown, it opens MainActivity without device data, first refreshing the
     * device list if the SDK is not logged in. When the device is known, click type 1 sends the
     * answer command (request 20, value 0 plus suffix) and type 2 the reject command (request 21,
     * value 2 plus suffix). Any type then opens the control page with the device.
     */
    public void clickToDevCtrol(String keyhash,String prev6Letter,int clickType,String clickRemark){
        ZYAccountSDK sdk= ZYAccountSDK.getZYAccountSDKInstance(context);
        boolean sdkLogin = sdk.isSDKLogin();
        if (!sdkLogin) {
            sdk.getUserInfo(null);
        }
        Bundle bundle = ZYAccountModule.getAccountModuleInstance().findZYITDevice(keyhash);//點擊頭部通知
        System.out.println("" + TAG + ":Service pushReceived broadcast..findZYITDevice.devInfo::" + bundle+",clickToDevCtrol: keyhash="+keyhash);
        if (bundle==null){
            if(sdkLogin) {
                goToControlPage(context, null,clickType,clickRemark);
            }else {
                ZYAccountModule.getAccountModuleInstance().getDevListWithSomeAttrs(new PromiseImpl(new Callback() {
                    @Override
                    public void invoke(Object... objects) {
                        if (objects!=null && objects.length>0) {
                            Object promiseData = objects[0];
                            // The device is looked up again once the list arrives; it may still be
                            // null, in which case the page opens without device data.
                            Bundle bundle = ZYAccountModule.getAccountModuleInstance().findZYITDevice(keyhash);
                            goToControlPage(context, bundle,clickType,clickRemark);
                        }
                    }
                }, new Callback() {
                    @Override
                    public void invoke(Object... objects) {
                        Log.w(TAG, "getDevListWithSomeAttrs:" + (objects == null ? "" : Arrays.toString(objects)));
                        goToControlPage(context, null,clickType,clickRemark);
                    }
                }));
            }
        }else {
            //发送下指令，点击拒接或者接听
            if (clickType==1){
                Log.d("PushReceiver","点击接听 :"+keyhash);
                controlDevToSendStrAttr(20, "calling@zot", "0"+prev6Letter,keyhash);
            }else  if (clickType==2){
                Log.d("PushReceiver","点击拒绝接听 :"+keyhash);
                controlDevToSendStrAttr(21, "calling@zot", "2"+prev6Letter,keyhash);
            }
            goToControlPage(context, bundle,clickType,clickRemark);
        }
    }

    private void controlDevToSendStrAttr(int requestCode, String attr, String value, String keyhash) {
        // Sent first as an event with the auto-response QoS type; the returned text decides
        // whether a direct attribute write follows.
        String result = ZYAccountSDK.getZYAccountSDKInstance(context.getApplicationContext()).sendEventFromApp(requestCode, 1, attr, value, 0, null, keyhash,ZYEventQOSType.AutoResponseAttr.ordinal());
        // The direct write is also sent when the IoT client state is not 1, or when a non-null
        // result does not contain the offline text; its return code is ignored.
        if (ZYAccountSDK.getZYAccountSDKInstance(context.getApplicationContext()).getIOTClientState() != 1 || (result != null && !result.contains("离线"))) {//当iot没连接,或者sendEvent可能报错才发非qos指令
            ZYAccountSDK.getZYAccountSDKInstance(context.getApplicationContext()).setDevAttrs(keyhash, attr, value, new ZYListener() {
                @Override
                public void callBackRetcode(int retcode, String msgString) {
                }
            });
        }

    }

    public void goToControlPage(Context context, Bundle bundle,int clickType,String clickRemark){
        Intent intent= new Intent();
        intent.setClass(context, MainActivity.class);
        if (bundle!=null){
            intent.putExtra("device",bundle);
            System.out.println(""+TAG+":Service pushReceived broadcast...devInfo::"+bundle);
            // page is Login when the SDK is not logged in and DevControl otherwise; it is only set
            // together with device data.
            intent.putExtra("page",!ZYAccountSDK.getZYAccountSDKInstance(context).isSDKLogin()?"Login":"DevControl");
        }
        // Required because the activity is started from the application context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
        System.out.println(""+TAG+":"+Thread.currentThread().getName()+"   :Service pushReceived broadcast...devInfo::"+bundle+",goToControlPage:"+intent.getExtras());
        // After each launch, checks 500 ms later whether the app actually came to the foreground.
        scheTimer();
    }

    public void onBind(Context context,String os,String token){
        // Token storage lives on MainActivity, so a bind that arrives before it exists is logged
        // and discarded.
        if (MainActivity.getInstance()==null){
            Log.e("NewtonRN","NewtonRNPush "+TAG+". "+os+" onBind.token="+token+" ,MainActiveity="+ MainActivity.getInstance());
            return;
        }
        Log.w("NewtonRN","currentType="+MainActivity.getInstance().getPushOSType()+".channelId="+MainActivity.getInstance().getPushChannelId()+", NewtonRNPush.PushReceiver.onBind: "+" "+os+" onBind.token="+token);

        if (token==null){
            Log.w(TAG," NewtonRNPush.PushReceiver.onBind: "+" "+os+", token is null. invalid.");
            return;
        }
       MainApplication.getInstance().appendPushLogInfo("broadcast/bind-"+os+"/f:"+ZYITPushUtils.getInstance().isShouldForceDefaultPush()+"/should:"+ZYITPushUtils.getInstance().getRequestOSType());
        // A Baidu token is kept as its own channel id and marks Baidu as bound, whatever OS type
        // is current.
        if (OSUtils.ROM_TYPE.Other_Baidu.type().equals(os)) {
            MainActivity.getInstance().setBaiduPushBindStatus(true);
            MainActivity.getInstance().setPushChannelIdBaidu(token);
        }
        // With no OS type chosen yet, Baidu becomes the current channel, and push routing is
        // switched when the default push is forced.
        if (MainActivity.getInstance().getPushOSType()==null && OSUtils.ROM_TYPE.Other_Baidu.type().equals(os)){
            MainActivity.getInstance().setPushChannelIdAndOS(token,os);
            if (ZYITPushUtils.getInstance().isShouldForceDefaultPush()){
                MainApplication.getInstance().modifyOSPush("broadcast.onBindBD "+os);
            }
        }
         // Every non-null token, Baidu or not, then becomes the current channel and OS, and push
         // routing is updated.
         MainActivity.getInstance().setPushChannelIdAndOS(token,os);
         MainApplication.getInstance().modifyOSPush("broadcast.onBind "+os);
    }

    public void scheTimer(){
        timerTask=new TimerTask() {

            @Override
            public void run() {
                Activity currentActivity = MainApplication.getInstance().getCurrentActivity();
                boolean foreground = MainApplication.getInstance().isForeground();
                Log.w(TAG, "isForeground="+foreground+", after 500ms currentActivity="+currentActivity);
                // If the app is still not in the foreground after 500 ms, a notification asks the
                // user to allow the app to start from the background.
                if (!foreground){
                    MainApplication.getInstance().sendNotificationAboutDev("提示","请开启APP的后台启动权限");
                }
            }
        };
        timer.schedule(timerTask,500);
    }


}

/*
 * Shows a call-style banner at the top of the screen as a system overlay window, plays the default
 * ringtone, and mirrors each step as a status-bar notification. showCustomToast stores the title,
 * message and callback, builds or reuses the overlay through initHeadToastView, slides it in,
 * posts a "request" notification and schedules an automatic close after 22 seconds. Every way out
 * (tapping the header, either icon, a swipe, or the timeout) stops the sound, usually posts a
 * follow-up notification with a status code, and calls animDismiss, whose slide-out ends in
 * dismiss. A non-null linearLayout marks an existing banner, dismissAnimator marks the slide-out
 * in progress, and lastNotifyID holds the request notification still to be cancelled.
 */
package com.garvira.zyit.services.windowToast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvira.IconFontTextview;
import com.garvira.MainActivity;
import com.garvira.MainApplication;
import com.garvira.R;
import com.alnolor.protocol.status.Online;

/**
 * 悬浮通知栏
 */
public class WindowHeadToast implements View.OnTouchListener , Online.IOTOnlineListener {

    /**
     * Shared by getInstance and the constructor; once set, later getInstance calls return it and
     * ignore their context argument.
     */
    private static WindowHeadToast instance;      //单例
    /**
     * Used to inflate the layout, get the WindowManager, build notifications and the pending
     * intent.
     */
    private Context mContext;      //弹窗的activity
    /**
     * Set when the overlay container is created and cleared again after removeView or a failed
     * addView; showCustomToast, animDismiss and dismiss test it to tell whether a banner exists.
     */
    private LinearLayout linearLayout;        //窗口显示的布局
    /**
     * Created with no Looper argument, so it runs on the looper of the thread that built the
     * instance.
     */
    private Handler mHander;
    private WindowManager wm;
    private View headToastView;
    private static final int ANIM_CLOSE=20;                 //自动关闭窗口
    /**
     * 1500 ms, used for both the slide-in and the slide-out.
     */
    private static final int ANIM_DURATION=1500;            //窗口动画时间
    private static final int ANIM_DISMISSS_DURATION=2000;
    private String title;                //窗口显示标题
    private String message;               //窗口显示内容
    /**
     * Raw screen coordinates of the last ACTION_DOWN, which onTouch compares against on each
     * ACTION_MOVE.
     */
    private int downX;
    private int downY;
    private  boolean shouldShowBtns;
    private IconFontTextview icon_hangup, icon_call;
    /**
     * Only a status-0 (request) notification sets this; 0 means there is nothing left to cancel.
     */
    private int lastNotifyID;//上一条Notification的ID
    /**
     * Cached by notification(), which also sets lastNotifyID first, so the cancel calls guarded by
     * lastNotifyID > 0 always find it set.
     */
    private NotificationManager notificationManager;

    private OnClickWindowToast onClickWindowToast;  //窗口点击事件

    /**
     * When false, notification() posts nothing and lastNotifyID stays 0.
     */
    private boolean shouldShowNotification=true;//是否在通知栏显示通知；

    private Ringtone ringtoneNotification;

    /**
     * The current slide-out, or null; onAnimationEnd acts only if it still matches, and onTouch
     * uses it so a swipe starts dismissal once.
     */
    private Animator dismissAnimator;

    public interface OnClickWindowToast{
        /**
         * Codes passed: 0 from the header tap, 1 from the call icon, 2 from the hang-up icon or a
         * swipe.
         */
        void onClick(int status,String message);//0.点击；1.确定；2.取消
    }
    private WindowHeadToast(Context context){
        mHander=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // On timeout the call is reported as missed (status 3) before the banner slides
                // away.
                if(msg.what==ANIM_CLOSE){
                    //收回窗口
                    notificationRemove(3);
                    System.out.println("window header hide ");
                    animDismiss();
                }

            }
        };

        // Set here as well, so any instance built through getInstance becomes the shared one.
        WindowHeadToast.instance=this;
        mContext=context;
    }

    public static  WindowHeadToast getInstance(Context context){
        if(instance==null){
            WindowHeadToast.instance=new WindowHeadToast( context);
        }
        return WindowHeadToast.instance;
    }

    /**
     * icon_hangup and icon_call are non-null only between initHeadToastView and dismiss, so
     * reconnecting with no banner changes nothing.
     */
    @Override
    public void onIOTConnect() {
        if (icon_hangup != null) {
            icon_hangup.setVisibility(View.VISIBLE);
            icon_call.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onIOTDisConnect() {}
    /**
     * 打开自定义的Toast
     */
    public void showCustomToast(boolean shouldShowBtns, String title, final String message, final OnClickWindowToast onClickWindowToast){
        // The new ringtone starts before the previous one is stopped, then replaces it in
        // ringtoneNotification.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Ringtone r = RingtoneManager.getRingtone(mContext.getApplicationContext(), notification);
        r.play();

        if (ringtoneNotification != null) {
            ringtoneNotification.stop();
        }
        ringtoneNotification = r;

        this.title=title;
        this.message=message;
        this.onClickWindowToast=onClickWindowToast;
        this.shouldShowBtns = shouldShowBtns;
        // Removing the pending close makes the 22-second timer count from this call rather than
        // from the earlier one.
        if (linearLayout!=null){
            //里面已经在显示
            mHander.removeMessages(ANIM_CLOSE);
        }

        // The field is cleared before cancel() because cancel still fires onAnimationEnd; with
        // dismissAnimator no longer equal to that animator, the end callback skips dismiss and the
        // reused banner stays attached.
        if (dismissAnimator != null) {
            Animator oldDismiss = dismissAnimator;
            dismissAnimator = null;
            oldDismiss.cancel();
        }
        // If addView fails here, linearLayout is null and the slide-in is skipped, but the
        // notification and the timer below still run.
        initHeadToastView();
        setHeadToastViewAnim();
        notification(0);
        //定时关闭窗口
        mHander.sendEmptyMessageDelayed(ANIM_CLOSE,22000L);

        // Lets onIOTConnect reach this banner; dismiss clears the registration again.
        MainApplication.getInstance().setAppOnlineListener(this);

    }
    /**
     * 设置动画
     */
    private void setHeadToastViewAnim(){
        // Slides the banner from 700 px above its resting place down to 0 over ANIM_DURATION.
        if (linearLayout == null) {
            return;
        }
        ObjectAnimator animator=ObjectAnimator.ofFloat(linearLayout,"translationY",-700,0);
        animator.setDuration(ANIM_DURATION);
        animator.start();
    }
    public void animDismiss(){
        // Does nothing when no banner is attached, so repeated dismissal calls are harmless.
        if (linearLayout!=null&&linearLayout.getParent()!=null) {
            ObjectAnimator animator=ObjectAnimator.ofFloat(linearLayout,"translationY",0,-700);
            animator.setDuration(ANIM_DURATION);
            dismissAnimator = animator;
            animator.start();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    System.out.println("onAnimationCancel");
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Only the newest slide-out removes the view; one cancelled in showCustomToast
                    // or replaced by a later animDismiss call finds a different value and falls
                    // through.
                    if (animation == dismissAnimator) {
                        dismissAnimator = null;
                        dismiss();
                    }
                    System.out.println("onAnimationEnd");
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                }

                @Override
                public void onAnimationPause(Animator animation) {
                    super.onAnimationPause(animation);
                }

                @Override
                public void onAnimationResume(Animator animation) {
                    super.onAnimationResume(animation);
                }

            });
        }
    }

    /**
     * 取消toast
     */
    public void dismiss(){
        // Clearing the icon references stops onIOTConnect from touching views that are no longer
        // shown; the timer and ringtone are stopped only if a banner was actually attached.
        if (linearLayout!=null&&linearLayout.getParent()!=null){
            icon_hangup = null;
            icon_call = null;
            wm.removeView(linearLayout);
            linearLayout=null;
            System.out.println("dismiss.....mHander.removeMessages(ANIM_CLOSE)");
            mHander.removeMessages(ANIM_CLOSE);

            if (ringtoneNotification != null) {
                ringtoneNotification.stop();
                ringtoneNotification = null;
            }
        }
        // Runs even when nothing was attached, so the listener is always cleared.
        MainApplication.getInstance().setAppOnlineListener(null);
    }

    /**
     * toast布局
     */
    public void initHeadToastView(){
        // True on the first show after a dismiss: the container is built and added. Otherwise the
        // existing views are reused and only their layout params, texts and listeners are
        // refreshed.
        boolean noAddView=linearLayout==null;
        if (noAddView) {
            linearLayout = new LinearLayout(mContext);
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(mParams);

            headToastView=View.inflate(mContext,R.layout.header_toast,null);
            linearLayout.addView(headToastView);
        }
        // The listeners read fields rather than captured parameters, so they always use the latest
        // callback and message.
        headToastView.setOnTouchListener(this);
        View headToastViewHeader=headToastView.findViewById(R.id.header_toast_re);
        headToastViewHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println(" click....");
                if (ringtoneNotification != null) {
                    ringtoneNotification.stop();
                    ringtoneNotification = null;
                }
                // Unlike notificationRemove, a header tap cancels the request notification without
                // posting a follow-up status notification.
                if (lastNotifyID > 0) {
                    notificationManager.cancel(lastNotifyID);
                    lastNotifyID = 0;
                }
                animDismiss();
                if(onClickWindowToast!=null){
                    onClickWindowToast.onClick(0,"click window notification ");
                }
            }
        });

        wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // param设置窗口管理的参数
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);// 半透明
        // FLAG_NOT_FOCUSABLE keeps key input with the app below and lets touches outside the
        // banner pass through to windows behind it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // params.gravity设置矩形窗口的gravity属性-----用于指示它在屏幕上的位置
        params.x = 0;
        params.y = 0;
        // Same value as the PixelFormat.TRANSLUCENT passed to the constructor.
        params.format = -3;
        params.alpha = 1F;
        params.gravity = Gravity.START|Gravity.TOP;

        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getRealMetrics(dm);
        // Height is 200 dp in pixels, for example 200 × 2.75 = 550 px; the width is the full real
        // display width, for example 1080 px.
        params.height = (int) (200 * dm.density);
        params.width = dm.widthPixels;
        System.out.println(" Newton: density="+dm.density +" ,h="+dm.heightPixels + " ,w="+dm.widthPixels);

        if (noAddView) {
            try {
                // Adding a TYPE_APPLICATION_OVERLAY window throws without the overlay permission;
                // the catch clears linearLayout and returns before any text or buttons are set.
                wm.addView(linearLayout, params);
            } catch (Exception e) {
                e.printStackTrace();
                linearLayout = null;
                return;
            }
        }
        // For a newly added view this reapplies the same params; for a reused one it applies the
        // recomputed size.
        wm.updateViewLayout(linearLayout, params);//刷新布局
        System.out.println("noAddView=" + noAddView +". window header show "
                +".shouldShowBtns="+shouldShowBtns+"， meUI="+hashCode());

        TextView tvTitle=linearLayout.findViewById(R.id.header_toast_title);
        TextView tvMessage=linearLayout.findViewById(R.id.header_toast_message);
        // A null title or message leaves whatever text the view already shows.
        if(this.title!=null){
            tvTitle.setText(title);
        }
        if(this.message!=null){
            tvMessage.setText(message);
        }
        IconFontTextview iconHangup = linearLayout.findViewById(R.id.icon_hangup);
        iconHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println(" hangup....");
                notificationRemove(2);
                animDismiss();
                if(onClickWindowToast!=null){
                    onClickWindowToast.onClick(2,"click window notification to reject");
                }
            }
        });
        IconFontTextview iconCall = linearLayout.findViewById(R.id.icon_call);
        iconCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("received incall ....");
                notificationRemove(1);
                animDismiss();
                if(onClickWindowToast!=null){
                    onClickWindowToast.onClick(1,"click window notification to ok");
                }
            }
        });
        // Kept for onIOTConnect and dismiss; both buttons are made visible on every show.
        icon_hangup = iconHangup;
        icon_call = iconCall;
        iconHangup.setVisibility(View.VISIBLE);
        iconCall.setVisibility(View.VISIBLE);
    }



    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()){
            //刚开始点击
            case MotionEvent.ACTION_DOWN:
                downX= (int) event.getRawX();
                downY= (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int movingX=(int) event.getRawX();
                int movingY= (int) event.getRawY();
                int difMoveX=Math.abs(movingX-downX);
                int difMoveY=Math.abs(movingY-downY);
                // For example, a move of 60 px sideways or 45 px downward counts as a reject; the
                // dismissAnimator check stops later MOVE events from repeating it during the
                // slide-out.
                if((difMoveX>50||difMoveY>40) && dismissAnimator == null){
                    notificationRemove(2);
                    animDismiss();
                    if(onClickWindowToast!=null){
                        onClickWindowToast.onClick(2,"click window notification to reject");
                    }
                }
                break;
            default:
                break;
        }

       // Returning true consumes ACTION_DOWN, which is needed for the later ACTION_MOVE events to
       // arrive here.
       return true;
    }


    /**
     * 删除上次通知
     */
    public void notificationRemove(int status) {
        //声音
        if (ringtoneNotification != null) {
            // The follow-up notification posted at the end has a non-zero status, so its ID is not
            // recorded and it is never cancelled here.
            ringtoneNotification.stop();
            ringtoneNotification = null;
        }
        //通知栏
        if (lastNotifyID > 0) {
            notificationManager.cancel(lastNotifyID); // 传入ID即可删除指定的通知
            lastNotifyID = 0;
        }
        notification(status);
    }

    /**
     * 在通知栏显示通知
     */
    public void notification(int status) {
        if (!shouldShowNotification) {
            System.out.println("shouldShowNotification=" + shouldShowNotification);
            return;
        }
        String statusText;
        // Status text: 1 answered, 2 rejected, 3 missed after timeout, anything else a request.
        switch (status) {
            case 1:
                statusText = "已接听";
                break;
            case 2:
                statusText = "拒接";
                break;
            case 3:
                statusText = "超时未接";
                break;
            default:
                statusText = "请求";
                break;
        }

        // The ID is epoch seconds cast to int, so two notifications within the same second share
        // an ID and the later one replaces the earlier.
        int notifyId = (int) (System.currentTimeMillis() / 1000);//通知ID
        if (status == 0) {
            lastNotifyID = notifyId;
        }
        //1、获取系统的服务
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        WindowHeadToast.this.notificationManager = notificationManager;

        //2、创建Notification对象，用构造器得到
        Notification.Builder builder = new Notification.Builder(mContext);
        //3、完善，设置属性
        builder.setContentInfo("补充内容"+notifyId);//设置文本内容

        builder.setContentText(statusText + (message != null ? message : (" 房间317有客来访 " + notifyId)));//设置文本内容
        builder.setContentTitle(title != null ? ("" + title) : "呼叫");//设置标题
        builder.setSmallIcon(R.mipmap.ic_launcher);//设置图标

        builder.setTicker("新消息");//手机状态栏的提示信息
        builder.setAutoCancel(true);
        // Android 8 and later need a channel; creating "Call" again on each post keeps the
        // existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("Call",
                    "门铃呼叫",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("Call");
        }
        builder.setWhen(System.currentTimeMillis());//设置提示信息的时间
        Intent it = new Intent(mContext, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(mContext, 0, it, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);//指定意图

        //设置可见性Level
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        Notification notification=builder.build();
        // Pattern in milliseconds: wait 0, vibrate 5000, pause 3000, vibrate 1000.
        long[] patter = {0, 5000, 3000, 1000};//震动模式：等待、震动、停止、震动（毫秒）
        notification.vibrate = patter;
        notification.ledARGB = Color.GREEN;//彩灯
        notification.ledOnMS = 1000;//亮的时间
        notification.ledOffMS = 1000;//灭的时间
        notification.flags = Notification.FLAG_SHOW_LIGHTS;//显示彩灯
        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notification.sound=ring;//通知提示音
        // Posting under an ID already on screen replaces that notification instead of adding
        // another.
        notificationManager.notify(notifyId, notification);
        System.out.println("显示通知栏。。。。uir="+ring);
    }

}

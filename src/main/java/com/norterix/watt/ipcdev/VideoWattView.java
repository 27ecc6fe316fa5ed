/*
 * Hosts the ZYITWatt playback view inside a frame sized for 16:9 video. A transparent full-size
 * layer sits on top, catches taps and briefly shows a control overlay that the caller supplies.
 * initWattView needs an AppCompatActivity context to create and add both children. pause and
 * destroy release the library and clear the ready state, so initWattView can run again. Sizing
 * runs through setVideoUIParam on init and on attach, while fullScreen and fullScreenEsc request
 * landscape or portrait and give the container, this view and the playback view matching sizes.
 */
package com.norterix.watt.ipcdev;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.norterix.watt.ZYITWatt;
import com.norterix.watt.ZYITWattView;

public class VideoWattView extends FrameLayout implements View.OnTouchListener {
    private String TAG = "VideoWattView";
    private FrameLayout maskForTouch;		//单击手势
    /**
     * Fetched by initWattView; while it is null, pause and destroy return without doing anything.
     */
    private ZYITWatt zyitWattSdk;
    /**
     * Created on the first initWattView and kept across pause, which only disposes it, so a later
     * init reuses the same instance.
     */
    private ZYITWattView zyitWattView;
    /**
     * Overlay made visible on each touch-down of the mask and hidden again 4 seconds later; it
     * stays null until setlayoutControlUIMask supplies one.
     */
    private View layoutControlUI;

    public VideoWattView(@NonNull Context context) {
        this(context, null);
    }

    public VideoWattView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoWattView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VideoWattView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Log.d(TAG,"::::::init:"+getContext()+" ,handler="+getHandler());
    }

    /**
     * Set when initWattView starts its work and cleared by pause() and destroy(); it blocks a second
     * init while set.
     */
    private boolean isInit = false;

    /**
     * 初始化
     */
    public void initWattView() {
        Log.d(TAG,"init:"+getContext());
        Context context = getContext();
        // The sizing code casts getContext() to AppCompatActivity, so with any other context init
        // does nothing.
        if(!(context instanceof AppCompatActivity))
            return;
        if(isInit)
            return;
        try{
            // Set before the work, so a failure caught below still leaves isInit true and later
            // calls return early until pause() or destroy().
            isInit=true;
            zyitWattSdk = ZYITWatt.getInstance();
            AppCompatActivity mContext = (AppCompatActivity) context;
            if (null == zyitWattView) {
                //创建WattView和单击手势遮罩层
                zyitWattView = new ZYITWattView(context);
                maskForTouch= new FrameLayout(getContext());
                maskForTouch.setFocusable(true);
                maskForTouch.setFocusableInTouchMode(true);
                maskForTouch.setOnTouchListener(this);
            } else {
                //如果已创建就先删除避免重复创建
                removeView(maskForTouch);
            }
            //zyitWattView无父元素时 添加zyitWattView
            if (null == zyitWattView.getParent()) {
                addView(zyitWattView);
            }
            //maskForTouch无父元素时 添加maskForTouch
            if (null == maskForTouch.getParent()) {
                // The mask is added after the playback view, so it is the topmost child, and a
                // FrameLayout gives touches to later children first, so taps reach this mask's
                // listener.
                addView(maskForTouch);
            }
            // Set after addView because a newly created view has no layout params until it gets a
            // parent; both sides fill this frame so the whole video area takes taps.
            maskForTouch.getLayoutParams().width= ViewGroup.LayoutParams.MATCH_PARENT;
            maskForTouch.getLayoutParams().height= ViewGroup.LayoutParams.MATCH_PARENT;

            // Returns without resizing if this frame has no layout params yet; onAttachedToWindow
            // repeats the call once it is attached.
            setVideoUIParam(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setVideoUIParam(this);
        if(zyitWattView!=null){
            // The minimum sizes come from this frame's params after setVideoUIParam has written
            // the 16:9 size into them, e.g. 1080 x 607 on a 1080 x 2340 screen.
            zyitWattView.setMinimumHeight(getLayoutParams().height);
            zyitWattView.setMinimumWidth(getLayoutParams().width);

            Log.d(TAG, getLayoutParams().width+", "+getLayoutParams().height+":::"+zyitWattView.getMeasuredWidth() + "," + zyitWattView.getMeasuredHeight() + " onAttachedToWindow-------->.....zyitWattView="+zyitWattView+"..."+zyitWattView.getLayoutParams());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG," onDetachedFromWindow-------->.....zyitWattView="+zyitWattView);
    }

    /**
     * 得到wattView
     */
    public ZYITWattView getZyitWattView() {
        return zyitWattView;
    }

    /**
     * 检查是否wattview已经准备好
     */
    public boolean checkViewReady(){
        // False before initWattView and again after pause() or destroy().
        return zyitWattView!=null && isInit;
    }

    /**
     * 设置UI
     * @param layoutControlUI 控制界面
     */
    public void setlayoutControlUIMask(View layoutControlUI) {
        // A null argument is ignored, so this setter cannot clear the current overlay; the equals
        // check skips reassigning the same view.
        if(layoutControlUI!=null&&!layoutControlUI.equals(this.layoutControlUI))
            this.layoutControlUI = layoutControlUI;
    }

    /**
     * 得到UI控制遮罩
     */
    public View getlayoutControlUIMask() {
        return this.layoutControlUI;
    }

    /**
     * 销毁资源
     */
    public void destroy() {
        if(zyitWattSdk==null)
            return;
        // pause releases the library and disposes the playback view; destroy then also detaches
        // the playback view's listener.
        pause();
        AppCompatActivity mContext = (AppCompatActivity) getContext();
        //销毁SDK资源
        if (null != zyitWattView) {
            zyitWattView.setListener(null);
        }
        isInit = false;
    }

    /**
     * 暂停播放
     */
    public void pause(){
        // Does nothing until initWattView has fetched the SDK instance; otherwise releases the
        // library and disposes the view, so initWattView can set it up again.
        if(zyitWattSdk==null)
            return;
        zyitWattSdk.destroyLib();
        if (null != zyitWattView) {
            zyitWattView.dispose();
        }
        isInit = false;
    }

    /**
     * 隐藏视频窗
     */
    public void hide(){
        setVisibility(View.GONE);
    }

    /**
     * 显示视频窗
     */
    public void show(){
        setVisibility(View.VISIBLE);
    }

    /**
     * 展示UI控制界面
     */
    public void showWattlayoutControlUIMask() {
        // getHandler() is null while the view is not attached to a window, so nothing can be
        // scheduled then.
        if(getHandler()==null){
            Log.i(TAG, "showWattlayoutControlUIMask invalid handler ");
            return;
        }
        if(layoutControlUI==null)
            return;
        // Removing the pending hide before posting restarts the countdown, so the overlay stays up
        // for a full 4 seconds after the latest touch-down.
        getHandler().removeCallbacks(wattLayoutUIHideCheckTimeoutRunnable);
        layoutControlUI.setVisibility(View.VISIBLE);
        getHandler().postDelayed(wattLayoutUIHideCheckTimeoutRunnable, 4000);//4S后 隐藏UI
    }
    /**
     * UI控制遮罩关闭
     */
    private Runnable wattLayoutUIHideCheckTimeoutRunnable = () -> {
        // Runs on this view's handler after the delay; INVISIBLE hides the overlay but keeps its
        // space in the layout.
        if(layoutControlUI==null)
            return;
        Log.i(TAG, "in delay....showWattlayoutControlUIMask after Touch end ");
        layoutControlUI.setVisibility(View.INVISIBLE);
    };
    /**
     * 设置视频窗大小（16:9）
     */
    public void setVideoUIParam(View vFrame) {
        // With no layout params there is nothing to write to, e.g. before the view has been added
        // to a parent.
        if(vFrame.getLayoutParams()==null)
            return ;
        int oldVideoWidth = vFrame.getLayoutParams().width;
        int oldVideoHeight = vFrame.getLayoutParams().height;

        DisplayMetrics dm;
        int realSrceenHeight = 0;
        int realSrceenWidth = 0;
        dm = new DisplayMetrics();
        AppCompatActivity activity = (AppCompatActivity) getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        //获取屏幕宽高
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;

        float realHeight = screenHeight;
        float realWidth = screenWidth;
        float density = dm.density; //屏幕密度

        //按竖屏取真实宽高：宽为短边，高为长边
        if (realWidth > realHeight) {
            realSrceenWidth = (int) realHeight;
            realSrceenHeight = (int) realWidth;
        } else {
            realSrceenWidth = (int) realWidth;
            realSrceenHeight = (int) realHeight;
        }

        // The integer arithmetic runs before the float conversion, so fractions are dropped: on a
        // 1080 x 2340 screen this gives 16*2340/9 = 4160 and 9*1080/16 = 607.
        float videoViewWidth = 16 * realSrceenHeight / 9;
        float videoViewHeight = 9 * realSrceenWidth / 16;

        float afterVideoViewWidth = 0;
        float afterVideoViewHeight = 0;

        // The long edge is never shorter than the short edge, so 16*long/9 exceeds the short edge
        // once the short edge is 2 px or more. The result is then width = short edge and height =
        // 9*short/16, e.g. 1080 x 607, whatever the current orientation.
        if (videoViewWidth > realSrceenWidth) { // 根据宽实际变化的宽高
            if (videoViewWidth > realSrceenWidth) { //根据宽是否大于 屏幕宽
                afterVideoViewWidth = realSrceenWidth;
                afterVideoViewHeight = videoViewHeight;
            }
        } else { //根据高实际变换的宽高
            afterVideoViewWidth = realSrceenWidth;
            if (videoViewHeight > realSrceenHeight) {
                afterVideoViewHeight = realSrceenHeight;
            } else {
                afterVideoViewHeight = videoViewHeight;
            }
        }

        int afterLPWidth = (int) afterVideoViewWidth;
        int afterLPHeight = (int) afterVideoViewHeight;
        // Only the params are changed and nothing here calls requestLayout, so the new size is
        // picked up on a later layout pass.
        vFrame.getLayoutParams().width = afterLPWidth;
        vFrame.getLayoutParams().height = afterLPHeight;

        Log.d(TAG, "(" + oldVideoWidth + "," + oldVideoHeight + ") set video VH：" + realSrceenWidth + "," + realSrceenHeight + " afterLP=" + afterLPWidth + "," + afterLPHeight);
    }

    /**
     * 【全屏切换】
     */
    public void fullScreen(AppCompatActivity mActivity) {
        // With no parent, null is passed as the container, so the resize step ends in the catch
        // after the orientation has been requested.
        fullScreen(mActivity, getParent()==null?null:(View) getParent(),getZyitWattView());
    }

    /**
     * 【全屏切换】
     */
    public void fullScreen(AppCompatActivity mActivity, View zyitWattViewLayout) {
        fullScreen(mActivity, zyitWattViewLayout,getZyitWattView());
    }

    /**
     * 【全屏切换】
     */
    public void fullScreen(AppCompatActivity mActivity, View zyitWattViewLayout, ZYITWattView wattView) {
        if (mActivity == null)
            return;
        // The 80 dp value stays only if hiding the action bar throws, e.g. when
        // getSupportActionBar() returns null; once the bar is hidden, 25 dp is reserved instead.
        float titleBarHeightDp=80;//默认按最大标题栏算
        try {
            mActivity.getSupportActionBar().hide();
            titleBarHeightDp=25;//强制标题栏与系统状态栏一样高
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // The longest and shortest edges are used below, so the size does not depend on
            // whether the landscape request has taken effect when the metrics are read.
            ViewGroup.LayoutParams laffLP = zyitWattViewLayout.getLayoutParams();
            DisplayMetrics dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            float realSrceenHeight = dm.heightPixels;
            float realSrceenWidth = dm.widthPixels;
            float density = dm.density; //屏幕密度

            //计算最长的边的长度
            float whLarge = realSrceenWidth > realSrceenHeight ? realSrceenWidth : realSrceenHeight;
            //计算最短边长度
            float whMin = realSrceenWidth > realSrceenHeight ? realSrceenHeight : realSrceenWidth;
            //减去标题栏高度（dp换算为px）
            whMin -= titleBarHeightDp * density;
            //根据最长边，假设另一边16:9比例 的挡位值
            float whLargeRestHeightFor169 = 9 * whLarge / 16;
            //根据最短边，假设另一边16:9比例 的挡位值
            float whMinRestWidthFor169 = 16 * whMin / 9;

            // Both 16:9 figures only feed the logs; the container gets the full long edge by the
            // short edge minus the bar. E.g. 2340 x 1080 at density 3 with the bar hidden: whMin =
            // 1080 - 25*3 = 1005, the params become 2340 x 1005, and 9*2340/16 = 1316.25 > 1005
            // logs the overflow.
            if (whLargeRestHeightFor169 > whMin) {
                //【最长边已确定值 超出屏幕】
                Log.d(TAG, " fullScreen....whLarge::" + whLarge + ":" + whLargeRestHeightFor169 + "(超出) ,min=" + whMin);
            }
            if (whMinRestWidthFor169 > whLarge) {
                //【最短边已确定值 超出屏幕】
                Log.d(TAG, "fullScreen....whMin::" + whMinRestWidthFor169 + "(超出):" + whMin + ", min=" + whMin);
            }
            Log.d(TAG, "fullScreen....whLarge::" + whLarge + ":" + whLargeRestHeightFor169 + ", ..whMin::" + whMinRestWidthFor169 + ":" + whMin + ", large=" + whLarge + ",min=" + whMin + ", layout=" + zyitWattViewLayout + ":::wattView=" + wattView);

            int wLast = laffLP.width;
            int hLast = laffLP.height;

            laffLP.width = (int) whLarge;
            laffLP.height = (int) whMin;

            System.out.println(".fullScreen：screen.w:h=(" + dm.widthPixels + ","+dm.heightPixels+")"+", wLast:hLast=(" + wLast + ","+hLast+")"+" afterLP(w:h)=("+laffLP.width + ","+laffLP.height+")<-w:h=" + (int) whMinRestWidthFor169 + ","+(int) whMin);
            if (wattView != null) {
                // When the container is another view, this frame gets the same size too; when it
                // is this view, its params were already written through laffLP.
                if (!equals(zyitWattViewLayout) && getLayoutParams() != null) {
                    getLayoutParams().width = laffLP.width;
                    getLayoutParams().height = laffLP.height;
                }
                // The playback view gets both a minimum size and its params, so it fills the new
                // area even if its own measurement comes out smaller.
                wattView.setMinimumWidth(laffLP.width);
                wattView.setMinimumHeight(laffLP.height);
                if (wattView.getLayoutParams() != null) {
                    wattView.getLayoutParams().width = laffLP.width;
                    wattView.getLayoutParams().height = laffLP.height;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 【取消全屏还原】
     */
    public void fullScreenEsc(AppCompatActivity mActivity) {
        fullScreenEsc(mActivity, getParent()==null?null:(View) getParent(),getZyitWattView());
    }
    /**
     * 【取消全屏还原】
     */
    public void fullScreenEsc(AppCompatActivity mActivity, View zyitWattViewLayout) {
        fullScreenEsc(mActivity, zyitWattViewLayout,getZyitWattView());
    }
    /**
     * 【取消全屏还原】
     */
    public void fullScreenEsc(AppCompatActivity mActivity, View zyitWattViewLayout, ZYITWattView wattView) {
        if (mActivity == null)
            return;
        try {
            // A missing action bar throws here and is only logged, so the resize below still runs.
            mActivity.getSupportActionBar().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            View laff = zyitWattViewLayout;
            ViewGroup.LayoutParams laffLP = laff.getLayoutParams();
            DisplayMetrics dm;
            int realSrceenHeight = 0;
            int realSrceenWidth = 0;
            dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            //获取屏幕宽高
            int screenHeight = dm.heightPixels;
            int screenWidth = dm.widthPixels;

            float realHeight = screenHeight;
            float realWidth = screenWidth;
            float density = dm.density; //屏幕密度

            //按竖屏取真实宽高：宽为短边，高为长边
            if (realWidth > realHeight) {
                realSrceenWidth = (int) realHeight;
                realSrceenHeight = (int) realWidth;
            } else {
                realSrceenWidth = (int) realWidth;
                realSrceenHeight = (int) realHeight;
            }

            // Uses the same sizing as setVideoUIParam, applied to the given container: width =
            // short edge and height = 9*short/16 with integer truncation, e.g. 1080 x 607 on a
            // 1080 x 2340 screen, whether or not the portrait request has been applied yet.
            float videoViewWidth = 16 * realSrceenHeight / 9;
            float videoViewHeight = 9 * realSrceenWidth / 16;

            float afterVideoViewWidth = 0;
            float afterVideoViewHeight = 0;

            if (videoViewWidth > realSrceenWidth) { // 根据宽实际变化的宽高
                if (videoViewWidth > realSrceenWidth) { //根据宽是否大于 屏幕宽
                    afterVideoViewWidth = realSrceenWidth;
                    afterVideoViewHeight = videoViewHeight;
                }
            } else { //根据高实际变换的宽高
                afterVideoViewWidth = realSrceenWidth;
                if (videoViewHeight > realSrceenHeight) {
                    afterVideoViewHeight = realSrceenHeight;
                } else {
                    afterVideoViewHeight = videoViewHeight;
                }
            }

            int afterLPWidth = (int) afterVideoViewWidth;
            int afterLPHeight = (int) afterVideoViewHeight;
            laffLP.width = afterLPWidth;
            laffLP.height = afterLPHeight;

            // Read back only for the log line below.
            int ori = mActivity.getRequestedOrientation();
            Log.d(TAG, "屏幕方向：" + ori + "  ....fullScreenESC：screen.w:h=(" + dm.widthPixels + "," + dm.heightPixels + ")" + ", w:h=(" + realSrceenWidth + "," + realSrceenHeight + ")" + " afterLP(w:h)=(" + laffLP.width + "," + laffLP.height + ")<-w:h=" + afterLPWidth + "," + afterLPHeight + ", layout=" + zyitWattViewLayout + ":::wattView=" + wattView);

            if (wattView != null) {
                if (!equals(zyitWattViewLayout) && getLayoutParams() != null) {
                    getLayoutParams().width = laffLP.width;
                    getLayoutParams().height = laffLP.height;
                }
                wattView.setMinimumWidth(laffLP.width);
                wattView.setMinimumHeight(laffLP.height);
                if (wattView.getLayoutParams() != null) {
                    wattView.getLayoutParams().width = laffLP.width;
                    wattView.getLayoutParams().height = laffLP.height;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 遮罩点击
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Log.d(TAG,"onTouch:"+motionEvent+" "+view);
        // Only touch-down shows the overlay, so moves and releases do not restart the timer;
        // returning false leaves the event unconsumed.
        if(motionEvent.getAction()==MotionEvent.ACTION_DOWN)
            this.showWattlayoutControlUIMask();
        return false;
    }
}

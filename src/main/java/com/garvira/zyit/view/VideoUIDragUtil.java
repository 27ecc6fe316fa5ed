/*
 * Lets the user move a video play window by dragging. A long press on the controls mask starts a
 * system drag with the drag icon as shadow. The play window, as drag target, stores the latest
 * pointer position in its parent's coordinates, and when the drag ends its FrameLayout margins are
 * set so it centres on that point, clamped to the screen size given at construction. The window's
 * touch and long-click listeners only log and let events pass.
 */
package com.garvira.zyit.view;

import android.content.ClipData;
import android.content.Intent;
import android.util.Log;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.garvira.IconFontTextview;
import com.garvira.MainActivity;
import com.garvira.R;

public class VideoUIDragUtil {
    private String TAG = VideoUIDragUtil.class.getSimpleName();
    MainActivity activity;

    private IconFontTextview iconPointDrag; //拖拽时显示的图标
    View frameLayoutWattP;//播放窗口
    private int width;
    private int height;
    View viewPlayControlsMask;//播放蒙板
    /**
     * The screen size passed here is the only bound used when clamping margins. Listeners are
     * wired at construction; an exception there is printed, leaving the object built but possibly
     * only partly wired.
     */
    public VideoUIDragUtil(MainActivity activity, int screenWidth, int screenHeight, View frameLayoutWattP, IconFontTextview iconPointDrag, View viewPlayControlsMask) {
        this.activity = activity;
        this.width = screenWidth;
        this.height = screenHeight;
        this.frameLayoutWattP = frameLayoutWattP;
        this.iconPointDrag = iconPointDrag;
        this.viewPlayControlsMask = viewPlayControlsMask;

        try {
            set();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void set() {
        // The mask is the drag source and is passed as local state; returning true consumes the
        // long press, and the icon is shown at once.
        viewPlayControlsMask.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d(TAG, "to start onDrag.....onLongClick...");
                ClipData.newIntent("frameLayoutWattP", new Intent());
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(iconPointDrag);//依附在手指上的阴影
                v.startDrag(null, shadowBuilder, v, 0);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                iconPointDrag.setVisibility(View.VISIBLE);
                return true;
            }
        });

        //视频播放窗口的变化
        frameLayoutWattP.setOnTouchListener(new View.OnTouchListener() {
            // Returning false leaves touches unconsumed, so the window's normal handling and
            // long-click detection still run.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "parent onTouch::" + event.getAction() + "," + event);
                return false;
            }
        });

        frameLayoutWattP.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning false reports the long press as unhandled.
            @Override
            public boolean onLongClick(View v) {
                Log.d(TAG, "parent onLongClick ");
                return false;
            }
        });

        frameLayoutWattP.setOnDragListener(new View.OnDragListener() {
            // A random entry is stored in color at each drag start.
            int[] colors = {
                    R.color.green,
                    R.color.appColor,
                    R.color.blue,
                    R.color.green0,
                    R.color.colorPrimaryDark
            };
            int color = colors[0];
            // Offsets hold the last pointer point relative to the parent; drag() treats 0 on an
            // axis as no recorded position and keeps that margin.
            float xOffset = 0F;
            float yOffset = 0F;

            // Centres the window on (x, y) and clamps it on screen. Example with width 1080,
            // height 1920, window 480x270, point (900, 100): x2 = 900-240 = 660, which overruns
            // the right edge (1080-660-480 = -60), so leftMargin = 600; y2 = 100-135 = -35, within
            // the bottom bound but negative, so topMargin = 0.
            private void drag(float x, float y) {
                //移动frameLayoutWattP
                int screenWidth = width;//屏幕的宽度
                int screenHeight = height;//屏幕的高度
                int screenX = (int) x;
                int screenY = (int) y;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frameLayoutWattP.getLayoutParams();
                int x1 = lp.leftMargin;//初始:控件左上角的位置
                int y1 = lp.topMargin;//初始:控件左上角的位置
                int w = lp.width;
                int h = lp.height;

                int x2 = x1;
                // Only an exact 0 keeps the current margin, so a real position at 0 is treated the
                // same way.
                if (x != 0) {
                    x2 = screenX - w / 2;
                }
                int y2 = y1;
                if (y != 0) {
                    y2 = screenY - h / 2;
                }
                // When the window is within 10 px of the screen width, leftMargin is left
                // untouched; for a 480-wide window on a 1080 screen xt is 600, so clamping runs.
                // Vertical clamping below has no such guard.
                int xt = screenWidth - w;
                if (Math.abs(xt) > 10) {
                    //如果能移动，为了避免超出界限，做一下判断
                    if (screenWidth - x2 - w < 0) {//超出右边
                        lp.leftMargin = xt;
                    } else if (x2 >= 0) {//中间
                        lp.leftMargin = x2;
                    } else {//超出左边
                        lp.leftMargin = 0;
                    }
                }

                if (screenHeight - y2 - h < 0) {//超出下边
                    lp.topMargin = screenHeight - h;
                } else if (y2 >= 0) {//中间
                    lp.topMargin = y2;
                } else {//超出上边
                    lp.topMargin = 0;
                }
                frameLayoutWattP.setLayoutParams(lp);

                Log.d(TAG, "screenWidth=" + screenWidth
                        + ",screenHeight=" + screenHeight
                        + ",(x,y)=(" + x1 + "," + y1 + ")"
                        + ",(w,h)=(" + w + "," + h + ")"
                        + "---> onDragTo(x,y)=(" + lp.leftMargin + "," + lp.topMargin + ")"
                );
            }

            // Returning true, above all for ACTION_DRAG_STARTED, keeps this view receiving the
            // rest of the drag's events, including ACTION_DRAG_ENDED.
            @Override
            public boolean onDrag(View v, DragEvent event) {

                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        Log.d(TAG, "parent onDrag::---->开始拖拽.x=" + event.getX() + ",y=" + event.getY());
                        // Reset so a drag that never reports a position inside the window keeps
                        // its current margins, apart from clamping.
                        xOffset = 0F;
                        yOffset = 0F;
                        // random*123 lies in [0,123), so the remainder cast to int is 0 to 4; for
                        // example 0.5 gives 61.5 % 5 = 1.5, index 1.
                        int sa = (int) (Math.random() * 123 % colors.length);
                        color = colors[sa];
                        iconPointDrag.setVisibility(View.VISIBLE);
                        FrameLayout.LayoutParams lp0 = (FrameLayout.LayoutParams) frameLayoutWattP.getLayoutParams();
                        FrameLayout.LayoutParams lp00 = (FrameLayout.LayoutParams) iconPointDrag.getLayoutParams();
                        // The icon is placed at the window's top-left corner.
                        lp00.leftMargin = lp0.leftMargin;//初始:控件左上角的位置
                        lp00.topMargin = lp0.topMargin;
                        iconPointDrag.setLayoutParams(lp00);
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        // Event coordinates are relative to the window view, hence the margin
                        // added below.
                        float x = event.getX();
                        float y = event.getY();
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frameLayoutWattP.getLayoutParams();
                        // The offsets are reset at each drag start and set here and on each
                        // location update to margin plus touch position.
                        xOffset = lp.leftMargin + x;//初始:控件左上角的位置
                        yOffset = lp.topMargin + y;//初始:控件左上角的位置
                        Log.d(TAG, "parent onDrag::enter --->拖拽,x=" + x + ",y=" + y + ",oldLocation.x=" + lp.leftMargin + ",y=" + lp.topMargin);
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) frameLayoutWattP.getLayoutParams();
                        // Each move overwrites the stored point, so only the last reported
                        // position is used when the drag ends.
                        xOffset = lp1.leftMargin + event.getX();
                        yOffset = lp1.topMargin + event.getY();
                        break;
                    case DragEvent.ACTION_DROP:
                        Log.d(TAG, "parent onDrag::DROP 拖拽.x=" + event.getX() + ",y=" + event.getY());
                        break;

                    case DragEvent.ACTION_DRAG_EXITED:
                        Log.d(TAG, "parent onDrag::exited 拖拽.x=" + event.getX() + ",y=" + event.getY());
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // Stored values are used because event coordinates are not reported for
                        // ACTION_DRAG_ENDED. This event arrives whether or not the drop happened
                        // over the window, so the window moves either way.
                        float xe = xOffset;
                        float ye = yOffset;

                        iconPointDrag.setVisibility(View.GONE);
                        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) frameLayoutWattP.getLayoutParams();
                        drag(xe, ye);
                    default:
                        break;
                }
                //true表示已处理该拖拽事件
                return true;
            }
        });
    }

}

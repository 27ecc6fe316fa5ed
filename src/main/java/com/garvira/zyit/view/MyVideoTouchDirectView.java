/*
 * Turns drags on a video into pan-tilt control events for a device, and draws the direction on an
 * overlay. MyTouchUtil, obtained through getTouchListener, reads the touch events and works out
 * one of eight directions and a speed from 1 to 10. It sends them through the SDK as a
 * "direction,xSpeed,ySpeed" string under the ptz@zot attribute, with an id from this view's own
 * event sequence. TouchDelayRunnableLongTouch repeats a send at the longest interval while the
 * finger is held. The listener registered on attach feeds device responses back into that pacing
 * and into the arrow drawn by onDraw. These parts share hadAutoResponse, lastEventTimestamp,
 * MinTouchDelay and the gesture angles. Call setOnVideoMoveTouchListener before touches start,
 * because the layout and long-press paths use it without a null check.
 */
package com.garvira.zyit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvira.R;
import com.garvira.zyit.StrParseToNum;
import com.alnolor.common.endpoint.gen.ZyEventData;
import com.alnolor.sdk.ZYAccountSDK;
import com.alnolor.sdk.ZYBaseSDK;
import com.alnolor.zy.event.ZYEventQOSType;
import com.alnolor.zy.event.ZYEventResponseWithDevListener;

/**
 * 视频画面上的云台方向触控视图
 */
public class MyVideoTouchDirectView extends View {
    private String TAG = "VideoTouchView";
    /**
     * Supplies the video size, parent layout, device keyhash and speed level. onTouch and the
     * response listener return early while it is null.
     */
    OnVideoMoveTouchListener onVideoMoveTouchListener;
    /**
     * Last touch point as whole pixels. onDraw centres the gesture circle on it, and the
     * long-press runnable measures it against the video centre.
     */
    int xGestLast,yGestLast;
    final String CloudControlAttrName = "ptz@zot";
    final int MaxAngle = 360;
    /**
     * Eight directions split the 360 degrees into 45-degree sectors. The half-angle below centres
     * each sector on its direction.
     */
    final int OffsetAngle =45;
    /**
     * Cleared by every send in toControlDevWithMoving. It is set again by a ptz@zot response for
     * this device or by startTouch. While it is false, onTouch skips its send and the long-press
     * runnable parks itself.
     */
    private boolean hadAutoResponse;
    final float OffsetAngleHalf = OffsetAngle / 2f;
    /**
     * Base delay per speed step. The actual pause between sends is speed times MinTouchDelay, so
     * 86 to 860 ms at the middle level.
     */
    final int MinTouchDelayDefalut = 86;//默认对应中速挡位指令延时时长
    private Paint paint;
    /**
     * Gates the large gesture circle in onDraw.
     */
    boolean hadStartTest = false;
    /**
     * Position at touch down or at the last sent move. onTouch measures displacement from here,
     * not from the previous MotionEvent, so small moves add up until they reach MinOffset.
     */
    float xLastEvent=0,yLastEvent=0;
    /**
     * -1 means no direction. Any other value is the start angle, in degrees, of the 45-degree arc
     * for that direction.
     */
    float angleStartGest=-1,angleStartEvent=-1;
    /**
     * Math.random()*10103 is below 10103, and the remainder keeps the start id in 0..9999. For
     * example, 0.5 gives 5051.5, which becomes 5051 after the cast.
     */
    private final int TheReqEventIdInit = (int)(Math.random()*10103%10000);//随机起始事件id，避免总是从0开始递增序列
    /**
     * Number of events sent so far. The next id is TheReqEventIdInit plus this count, taken before
     * the increment.
     */
    private int reqEventIdCount=0;
    /**
     * Sends during the current touch, reset in startTouch. More than 3 lets touch up send the
     * closing "9,0,0" value.
     */
    private int currentTouchSendedEventCount=0;
    private int MinTouchDelay = MinTouchDelayDefalut;//默认对应中速挡位指令延时时长
    private MyTouchUtil touchListener=new MyTouchUtil();
    /**
     * Registered in onAttachedToWindow and removed in onDetachedFromWindow. Only
     * onReceivedIOTEvent does any work.
     */
    private ZYEventResponseWithDevListener devEventListener = new ZYEventResponseWithDevListener() {
        @Override
        public void onEventSyncResponseWithStatus(boolean ok, int id) {

        }

        @Override
        public void onReceivedIOTEvent(ZyEventData zyEventData, String keyhash) {
            // Ignores events for any other device, as well as everything before a listener is set.
            if(onVideoMoveTouchListener==null||zyEventData==null||keyhash==null || !keyhash.equals(onVideoMoveTouchListener.getKeyhash()))return;
            int eventId = zyEventData.getEventId();
            // An id counts as this view's own response when it lies between the start id and start
            // plus count. Other ids come from elsewhere, for example another client moving the
            // same device.
            int maxEventId = TheReqEventIdInit+reqEventIdCount;
            boolean validEventResponse = eventId>=TheReqEventIdInit && eventId<=maxEventId;//响应指令
            String attrName = zyEventData.getAttrName();
            Log.d(TAG, (validEventResponse)+"        eventId:"+ zyEventData.getEventId()+",hadResponsePtz:" +
                    hadAutoResponse+ " onReceivedEvent:" + attrName + "=" + zyEventData.getAttrValue1() + "::" + zyEventData.getAttrValue2()+",before MinTouchTime="+ MinTouchDelay+" 比较eventIdCount="+(eventId - TheReqEventIdInit));
            // Any ptz@zot event for this device releases the wait for a response, even if its id
            // is not this view's.
            if ( CloudControlAttrName.equals(attrName)) {
                hadAutoResponse = true;
                // The runnable parked itself while waiting. It is reposted for the rest of its
                // delay, measured from the last send. A negative remainder is treated by Handler
                // as zero, so it runs at once.
                if(autoMovingRunnableWithLongTouch.waitingResponse && getHandler()!=null){
                    getHandler().removeCallbacks(autoMovingRunnableWithLongTouch);
                    long remainTime = autoMovingRunnableWithLongTouch.delay - (System.currentTimeMillis() - lastEventTimestamp);
                    getHandler().postDelayed(autoMovingRunnableWithLongTouch,remainTime);
                    autoMovingRunnableWithLongTouch.waitingResponse = false;
                }
                String attrValue1 = zyEventData.getAttrValue1();
                if (attrValue1 == null)
                    return;
                // Values starting with "9" are the prefix that touch up and direction change send,
                // and they carry no direction to draw.
                if(attrValue1.indexOf("9")==0){
                    // For someone else's event while no local touch is active, the runnable is
                    // reposted. When it runs it sees no touch and hides the overlay, so the hide
                    // happens MinTouchDelay*10 ms later instead of at once.
                    if(!validEventResponse && !touchListener.hasStartingTouchVideo){
                        Log.d(TAG, "     延时隐藏，避免在更换方向时，该UI一闪一闪");
                        getHandler().removeCallbacks(autoMovingRunnableWithLongTouch);
                        getHandler().postDelayed(autoMovingRunnableWithLongTouch,MinTouchDelay*touchListener.MaxMoveXSpeed);
                    }
                }else {
                    String[] values = attrValue1.split(",");
                    if (values.length < 3)
                        return;
                    // Events can arrive before any touch, so the overlay is attached and sized
                    // here on first use.
                    if (touchListener.videoTouchDirectView == null) {
                        touchListener.init();//初始化控制视图
                    }
                    int directValue = StrParseToNum.parseToInt(values[0], 0);
                    int xSpeed = StrParseToNum.parseToInt(values[1], 0);
                    int ySpeed = StrParseToNum.parseToInt(values[2], 0);
                    MyAttrGestureHandsDirection currentDirect = MyAttrGestureHandsDirection.None;
                    // Maps the wire value to the enum by getV. An unknown value leaves None, and
                    // the event is then dropped below.
                    for (MyAttrGestureHandsDirection direct : MyAttrGestureHandsDirection.values()) {
                        if (direct.getV() == directValue)
                            currentDirect = direct;
                    }
                    // Up and Down (1, 2) use the y speed, Left and Right (3, 4) the x speed, and
                    // diagonals (5 to 8) the larger of the two. Example: "7,3,5" at the middle
                    // level gives 86*5 = 430 ms.
                    int curDelay = MinTouchDelay * (directValue <= 2 || (directValue > 4 && xSpeed <= ySpeed) ? ySpeed : xSpeed);
                    if (currentDirect == MyAttrGestureHandsDirection.None || curDelay == 0)
                        return;
                    // Shows someone else's motion only for its own duration plus 200 ms, after
                    // which the runnable hides it. Any local gesture arc is cleared so that only
                    // the event arrow is drawn.
                    if(!validEventResponse && !touchListener.hasStartingTouchVideo) {
                        getHandler().removeCallbacks(autoMovingRunnableWithLongTouch);
                        getHandler().postDelayed(autoMovingRunnableWithLongTouch, curDelay + 200);
                        if (angleStartGest >= 0)//清除本地手势
                            touchListener.videoTouchDirectView.updatePotionInfosGest(0, 0, MyAttrGestureHandsDirection.None);
                    }
                    // The arrow shows the direction the device reports, which can differ from the
                    // finger's current gesture.
                    touchListener.videoTouchDirectView.updatePotionInfosEvent(currentDirect);
                    refreshToDrawUI();
                    touchListener.refreshIconPoint();
                    if(!validEventResponse && touchListener.videoTouchDirectView.getVisibility()!=View.VISIBLE)
                        touchListener.videoTouchDirectView.setVisibility(View.VISIBLE);//ptz指令响应，开始显示
                }
            }else if ("ptz_level_time@zot".equals(attrName)) {
                // The speed level arrives in the second value and resets the per-step delay used
                // by later sends.
                int value = zyEventData.getAttrValue2();
                setPtzTimeLevel(value);
            }
        }

        @Override
        public void onReadDevIOTEventResult(ZyEventData zyEventData, String keyhash, boolean ok) {

        }

        @Override
        public void onFailureIOTEvent(ZyEventData zyEventData, String s, String s1) {

        }

        @Override
        public void onReceivedIOTEventWithNeedResponse(ZyEventData zyEventData, String keyhash) {

        }

        @Override
        public void onIOTTransmitData(byte[] bytes, int i) {

        }
    };
    /**
     * Time of the last send. It paces direction-change handling and the parked runnable's
     * remaining delay.
     */
    long lastEventTimestamp = 0;


    public MyVideoTouchDirectView(Context context) {
        super(context);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The grey paint is created once. The other paints are made on each draw.
        if(paint==null){
            paint = new Paint();
            paint.setColor(ContextCompat.getColor(getContext(), R.color.test_trans_gray));
            paint.setStrokeWidth(3);
        }
        Paint paint1 = this.paint;
        Paint paintEvent = new Paint();
        paintEvent.setColor(ContextCompat.getColor(getContext(), R.color.white));

        int d = canvas.getWidth(),h=canvas.getHeight();//根据画布长宽绘制
        // Circle sizes come from the shorter canvas side. On 1080x608, r is 304 and the gesture
        // circle radius is 152.
        int r = (d>h?h:d)/2,rCircle=r/2;
        // The circle's bounding box is placed at the touch point minus its radius and clamped at
        // 0, so touches near the left or top edge shift it inward.
        int l=xGestLast -rCircle,t=yGestLast -rCircle;
        l=l<0?0:l;
        t=t<0?0:t;//保证绘制区域在父视图内
        float cX=l+rCircle,cY=t+rCircle;//圆点center
        // The large circle, sector and dot at the last sent position are drawn only while
        // hadStartTest is set, a touch is active and a gesture direction exists.
        if (hadStartTest && touchListener.hasStartingTouchVideo &&(angleStartGest >= 0) ) {

            RectF eventRectf = new RectF(l,t,l+r,t+r);
            canvas.drawCircle(cX, cY, rCircle, paint1);
            canvas.drawArc(eventRectf, angleStartGest, OffsetAngle, true, paintEvent);
            canvas.drawCircle(xLastEvent, yLastEvent,15,paintEvent);
        }
        // Without a device-reported direction, the corner indicator is not drawn at all.
        if ( angleStartEvent<0)
            return;
        int rcircleSm = r/5;
        // Small circle in the top-right corner with a 20 px margin. On 1080x608 its radius is 60
        // and its centre is (1000, 80).
        cX=d-(rcircleSm)-20;cY=rcircleSm+20;
        RectF eventRectfSm = new RectF(d-(rcircleSm*2)-20,20,d-20,(rcircleSm*2)+20);
        canvas.drawCircle(cX, cY, rcircleSm, paint1);
        if (angleStartGest >= 0)
            canvas.drawArc(eventRectfSm, angleStartGest, OffsetAngle, true, paintEvent);

        Paint fiivePoint = new Paint();
        fiivePoint.setColor(ContextCompat.getColor(getContext(), R.color.text_gr));
        fiivePoint.setStrokeWidth(6);
        // Converts the arc start back to the sector centre and into a sine-for-x, cosine-for-y
        // angle. Right: 450-(337.5+22.5) = 90, so the tip lands at (cX+r, cY). Down: 450-90 = 360,
        // so the tip lands at (cX, cY+r).
        float angleRelative=(MaxAngle+90-(angleStartEvent+OffsetAngleHalf));//箭头方向角，底线x向右，Y向下
        double angleRad = (float) (angleRelative*Math.PI/180);
        float outX=(float)(cX+(Math.sin(angleRad)*rcircleSm));
        float outY=(float)(cY+(rcircleSm*Math.cos(angleRad)));
        canvas.drawLine(cX,cY,outX,outY,fiivePoint);
        // Arrowhead strokes are a quarter of the circle radius long. They point back from the tip,
        // 22.5 degrees either side of the reverse direction.
        int rcircleLine = rcircleSm/4;
        double angleBack = angleRelative+180f;
        double leftRad = (float) ((angleBack-OffsetAngleHalf)*Math.PI/180);
        double rightRad = (float) ((angleBack+OffsetAngleHalf)*Math.PI/180);
        float lineLeftOutX= (float) (Math.sin(leftRad)*rcircleLine+outX);
        float lineLeftOutY= (float) (Math.cos(leftRad)*rcircleLine+outY);
        float lineRightOutX= (float) (outX+Math.sin(rightRad)*rcircleLine);
        float lineRightOutY= (float) (outY+rcircleLine*Math.cos(rightRad));
        canvas.drawLine(lineLeftOutX,lineLeftOutY,outX,outY,fiivePoint);
        canvas.drawLine(lineRightOutX,lineRightOutY,outX,outY,fiivePoint);
    }

    /**
     * Uses the enum order as a clockwise sector index from screen-right, with y down. Right_Down
     * starts at 22.5, Down at 67.5, Left at 157.5, Up at 247.5 and Right at 337.5. None gives -1.
     * Reordering the enum constants changes the drawn angles.
     */
    void updatePotionInfosGest(int x, int y, MyAttrGestureHandsDirection gestXY) {
        xGestLast = x;
        yGestLast = y;
        int t = gestXY.ordinal()-1;
        if(t<0){
            angleStartGest = -1;
        }else {
            angleStartGest = t * OffsetAngle + OffsetAngleHalf;
        }
    }
    void updatePotionInfosEvent(MyAttrGestureHandsDirection gestXY) {
        int t = gestXY.ordinal()-1;
        if(t<0){
            angleStartEvent = -1;
        }else {
            angleStartEvent = t * OffsetAngle + OffsetAngleHalf;
        }
    }

    /**
     * Requires this view to already sit in a FrameLayout, which init arranges. The left margin
     * flips between 0 and 1 on each call, so the params applied always differ from the last ones.
     */
    void refreshToDrawUI() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        lp.width = onVideoMoveTouchListener.getVideoWidth()-0;
        lp.height = onVideoMoveTouchListener.getVideoHeight()-0;
        if(lp.leftMargin==1)
            lp.leftMargin=0;
        else
            lp.leftMargin=1;
        touchListener.videoTouchDirectView.setLayoutParams(lp);
    }

    /**
     * 设置移动监听
     * @param onVideoMoveTouchListener
     */
    public void setOnVideoMoveTouchListener(OnVideoMoveTouchListener onVideoMoveTouchListener){
        this.onVideoMoveTouchListener=onVideoMoveTouchListener;
    }
    public OnTouchListener getTouchListener(){
        return touchListener;
    }

    /**
     *
     * @param level 0-2
     */
    public void setPtzTimeLevel(int level) {
        // Matches the level against PtzLevelType ordinals. 0 doubles the base delay to 172 ms, 2
        // halves it to 43 ms, and any other value restores 86 ms.
        if(level== PtzLevelType.Low.ordinal())
            MinTouchDelay = 172;
        else if(level == PtzLevelType.High.ordinal())
            MinTouchDelay = 43;
        else
            MinTouchDelay = MinTouchDelayDefalut;
        Log.d(TAG, "setPtzTimeLevel:"+level+", return "+ MinTouchDelay);
    }

    /**
     * Every send goes through here. It blocks further sends until a response arrives, counts the
     * send for this touch, tells the listener, stamps lastEventTimestamp and returns the SDK's
     * result string.
     */
    String toControlDevWithMoving(boolean startMove,MotionEvent moveEvent,String attrValue){
        long curTime = System.currentTimeMillis();
        hadAutoResponse=false;
        currentTouchSendedEventCount++;
        onVideoMoveTouchListener.onTouchMove(startMove,moveEvent);
        int eventId = TheReqEventIdInit+(reqEventIdCount++);
        Log.d(TAG, eventId +"/"+reqEventIdCount+"........sendEvent:"+attrValue+".....ms间隔"+(curTime-lastEventTimestamp));
        lastEventTimestamp=curTime;
        // Sent with the AutoResponseAttr QoS ordinal. The reply that onReceivedIOTEvent sees is
        // what clears the wait set above.
        return getZySdk().sendEventStrFromApp(eventId, CloudControlAttrName, attrValue, onVideoMoveTouchListener.getKeyhash(), ZYEventQOSType.AutoResponseAttr.ordinal());
    }

    public interface OnVideoMoveTouchListener {
        FrameLayout getVideoParentLayout();
        int getVideoWidth();
        int getVideoHeight();
        String getKeyhash();
        void onTouchMove(boolean startMove,MotionEvent moveEvent);

        /** 获得云台移动速度设置值
         * @return 0-2
         */
        int getPtzCloudControlLevelTime();
    }


    /**
     * Ordinals 0, 1 and 2 are the level numbers the device and listener report.
     */
    private enum PtzLevelType{
        Low,Middle,High;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        android.util.Log.d(TAG, "onAttachedToWindow...");
        ZYBaseSDK zyAccountSDK = getZySdk();
        // Registration is tied to the window, so no responses are handled while the view is
        // detached.
        zyAccountSDK.addZYEventResponseListener(devEventListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        android.util.Log.d(TAG, "onDetachedFromWindow...");
        getZySdk().removeZYEventResponseListener(devEventListener);

    }

    private ZYBaseSDK getZySdk() {
        return ZYAccountSDK.getZYAccountSDKInstance(getContext());
    }

    /**
     * Ordinals give the wire values of the straight directions: Up 1, Down 2, Left 3, Right 4.
     */
    private enum MyGestType {
        None,
        Up,
        Down,
        Left,Right;
    }
    /**
     * Two numberings live here. The ordinal drives drawing angles, and getV is the value sent to
     * and parsed from the device: diagonals 5 to 8, None 0.
     */
    private enum MyAttrGestureHandsDirection {
        None(0),
        Right_Down(8),
        Down(MyGestType.Down.ordinal()),
        Left_Down(6),
        Left(MyGestType.Left.ordinal()),
        Left_up(5),
        Up(MyGestType.Up.ordinal()),
        Right_Up(7),
        Right(MyGestType.Right.ordinal());
        private int v;
        MyAttrGestureHandsDirection(int v_){
            v=v_;
        }
        public int getV(){
            return v;
        }
    }

    /**
     * Holds all per-touch state. A touch goes down through startTouch, moves through
     * refreshPointAndDirectToGestUI and a timed send, and ends at up or cancel through endTouch
     * and an optional closing send.
     */
    private class MyTouchUtil implements OnTouchListener {
        final int MinMoveXSpeed = 1;
        final int MinMoveYSpeed = 1;
        final int MaxMoveXSpeed = 10;
        final int MaxMoveYSpeed = 10;
        final int ControlLayoutId = R.id.frameLayoutWattP;//onTouchView id
        /**
         * Minimum displacement in pixels before an axis counts as moved. init recomputes it from
         * the video size.
         */
        float MinOffset = 25;
        /**
         * startTimestamp is the touch-down time. moveTimeLast is the offset from it of the last
         * timed send. hadReduceMoveTimeLast shortens the wait for the next send after a direction
         * change or a long-press send.
         */
        long startTimestamp = 0;int moveTime=0,moveTimeLast=0,touchDelay = MinTouchDelay,hadReduceMoveTimeLast=0;
        float xGest=0,yGest=0;
        /**
         * Direction proposed by the last move refresh. onTouch commits it to gestDirectionX and Y
         * when it sends.
         */
        MyAttrGestureHandsDirection gestDirectXSuggestion=MyAttrGestureHandsDirection.None,gestDirectYSuggestion=MyAttrGestureHandsDirection.None;
        MyAttrGestureHandsDirection gestDirectionX = gestDirectXSuggestion,gestDirectionY= gestDirectYSuggestion;
        float videoMaxX = 0,videoMaxY = 0;
        MotionEvent motionEventGestPosition;//起始位置数据 可以不保存，用x.last数据暂存
        boolean hasStartingTouchVideo=false;
        /**
         * Last computed speeds, clamped to 1..10. An axis that moves less than MinOffset keeps its
         * previous speed.
         */
        int xSpeed=1;int ySpeed=1;//1-10
        String lastEventValue;//运动方向 &速度
        FrameLayout vParent;TextView iconPoint;MyVideoTouchDirectView videoTouchDirectView;

        /**
         * 依据视频尺寸 初始化位移的最小刻度，
         */
        private void init() {
            // Reruns only when the video height differs from the stored one, so repeated touches
            // on the same video skip the setup.
            if (videoMaxY != onVideoMoveTouchListener.getVideoHeight()) {
                videoMaxX = onVideoMoveTouchListener.getVideoWidth() > 0 ? onVideoMoveTouchListener.getVideoWidth() : getMeasuredWidth();
                videoMaxY = onVideoMoveTouchListener.getVideoHeight() > 0 ? onVideoMoveTouchListener.getVideoHeight() : getMeasuredHeight();
                if(videoMaxX>0&&videoMaxY>0) {
                    float videoMin =videoMaxX>videoMaxY?videoMaxY:videoMaxX ;
                    // One twentieth of the shorter side, truncated. A 1080x608 video gives 30 px.
                    MinOffset =(int)(videoMin/10/2);//值越大 容差越大
                }
                // Prefers the listener's layout and otherwise falls back to an id lookup. A null
                // result stops setup before anything is attached.
                vParent = onVideoMoveTouchListener.getVideoParentLayout() != null ? onVideoMoveTouchListener.getVideoParentLayout() : (FrameLayout) findViewById(ControlLayoutId);
                setPtzTimeLevel(onVideoMoveTouchListener.getPtzCloudControlLevelTime());
                touchDelay = MinTouchDelay;
                if(iconPoint == null) {
                    iconPoint = new TextView(getContext());
                    iconPoint.setText(getResources().getString(R.string.icon_point_up));
                    iconPoint.setFocusableInTouchMode(false);
                    iconPoint.setVisibility(View.INVISIBLE);
                }
                // The overlay is this same view. It is added to the parent only once, because
                // views that already have a parent are skipped.
                videoTouchDirectView = MyVideoTouchDirectView.this;

                if( vParent == null ){
                    Log.e(TAG, "onTouch:: vParent is null" );
                    return;
                }
                if (videoTouchDirectView.getParent() == null)
                    vParent.addView(videoTouchDirectView);
                if (iconPoint.getParent() == null)
                    vParent.addView(iconPoint);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(45,45);
                lp.gravity = Gravity.LEFT | Gravity.TOP;//左上角
                iconPoint.setLayoutParams(lp);
                // The overlay covers the full video size. The 45x45 point icon sits at the
                // top-left corner.
                lp = new FrameLayout.LayoutParams((int) (videoMaxX / 1f ), (int) (videoMaxY / 1f));
                videoTouchDirectView.setLayoutParams(lp);
                videoTouchDirectView.setFocusableInTouchMode(false);
                Log.d(TAG, "onTouch: initUI");
            }
        }

        /**
         * Called on each move that is not an up or a cancel. It proposes a direction from the
         * displacement since the last send and handles a mid-wait change of direction. It then
         * moves the drawn gesture sector and redraws, and it sends a direction only in the change
         * case.
         */
        private void refreshPointAndDirectToGestUI(boolean shouldControl, float xMoveOffsetAbs, float yMoveOffsetAbs, float x, float y, float xLastEvent, float yLastEvent) {
            MyAttrGestureHandsDirection gestDirectionXTmp = this.gestDirectionX;
            MyAttrGestureHandsDirection curGestDirectionY = gestDirectionY;
            // When just one axis passes MinOffset, the other axis's direction is cleared, so a
            // mostly horizontal drag does not keep an old vertical component.
            boolean onlyOneDirection = isOnlyOneDirection(xMoveOffsetAbs, yMoveOffsetAbs);
            if (onlyOneDirection) {
                if (xMoveOffsetAbs < MinOffset)
                    gestDirectionXTmp = MyAttrGestureHandsDirection.None;//y方向移动
                else
                    curGestDirectionY = MyAttrGestureHandsDirection.None;//x方向移动
            }
            MyAttrGestureHandsDirection curGestDirectionX = calcGestDirectionX(xMoveOffsetAbs, x, xLastEvent, gestDirectionXTmp);//更新手势方向
            curGestDirectionY = calcGestDirectionY(yMoveOffsetAbs, y, yLastEvent, curGestDirectionY);
            // A switch counts only as a change to a real direction. Dropping back to None is not a
            // switch.
            boolean switchDirectionX = curGestDirectionX != gestDirectionX && curGestDirectionX != MyAttrGestureHandsDirection.None;
            boolean switchDirectionY = curGestDirectionY != gestDirectionY && curGestDirectionY != MyAttrGestureHandsDirection.None;
            long curTimeStamp = System.currentTimeMillis();

            // Acts once per cycle and only between timed sends: something has already been sent,
            // the direction changed, and more than 200 ms have passed since the last event.
            boolean needRemoveBeforeMovement=!shouldControl && hadReduceMoveTimeLast<=0//从未发送过方向改变指令
                    && lastEventValue!=null && (switchDirectionX || switchDirectionY)
                    && curTimeStamp-lastEventTimestamp>200;//方向切换
            if(needRemoveBeforeMovement){
                // Milliseconds since the last timed send, which is moveTimeLast ms after touch
                // down.
                long beforeMoveToMoveTimeSpace = (curTimeStamp - startTimestamp) - moveTimeLast;//距上次移动指令的时长（还未执行方向切换）
                if( beforeMoveToMoveTimeSpace<touchDelay-100){
                        // Example with touchDelay 430: this applies when less than 330 ms have
                        // passed. The next wait is cut by 286 ms, and "9,1,0" is sent if less than
                        // 286 ms have passed.
                        hadReduceMoveTimeLast = (int)(touchDelay/1.5f);
                        if(hadReduceMoveTimeLast>0 && beforeMoveToMoveTimeSpace<(touchDelay/1.5))
                            toControlDevWithMoving(true,null,"9,1,0");
                    Log.d(TAG, "                  方向改变，  need=" + touchDelay + " ,原本下次event需时间："+ beforeMoveToMoveTimeSpace +"ms,减少时间:"+hadReduceMoveTimeLast+
                            "ms, X:" + this.gestDirectionX + "->" + curGestDirectionX +
                            ", Y:" + gestDirectionY + "->" + curGestDirectionY+", eventIdCount="+reqEventIdCount+" ,距离上次Event时间："+(curTimeStamp-lastEventTimestamp));
                }
            }

            // Suggestions update only when at least one axis moved at least MinOffset, so jitter
            // keeps the last one.
            boolean onlyDirectX = shouldDirection(xMoveOffsetAbs);//依据极限状态推测出本次移动方向
            boolean onlyDirectY = shouldDirection(yMoveOffsetAbs);
            if(onlyDirectX || onlyDirectY) {
                gestDirectXSuggestion = curGestDirectionX;
                gestDirectYSuggestion = curGestDirectionY;
            }
            xGest = x;
            yGest = y;
            videoTouchDirectView.updatePotionInfosGest((int) x, (int) y, getAttrDirectionXY(curGestDirectionX, curGestDirectionY));
            // On the first move of a touch, the corner arrow starts from the committed direction
            // and the overlay is shown.
            if (videoTouchDirectView.getVisibility() != View.VISIBLE) {
                videoTouchDirectView.updatePotionInfosEvent(getAttrDirectionXY(gestDirectionX, gestDirectionY));
                videoTouchDirectView.setVisibility(View.VISIBLE);
            }
            refreshToDrawUI();
            refreshIconPoint();
        }

        private boolean isTouchingScrollView(View v) {
            return v instanceof ScrollView;
        }
        /**
         * Resets all per-touch state. hadAutoResponse is set to true here so that the first move
         * can send without a response to a previous touch.
         */
        private void startTouch(long startTouchTimestamp, float x, float y) {
            hasStartingTouchVideo = true;
            startTimestamp = startTouchTimestamp;
            moveTime = 0;
            moveTimeLast = 0;
            xLastEvent = x;
            yLastEvent = y;
            updatePotionInfosGest((int) x, (int) y, MyAttrGestureHandsDirection.None);
            gestDirectXSuggestion = gestDirectionX = MyAttrGestureHandsDirection.None;
            gestDirectYSuggestion = gestDirectionY = MyAttrGestureHandsDirection.None;
            lastEventValue = null;
            hadAutoResponse = true;
            touchDelay= MinTouchDelay;//一次的minMove
            currentTouchSendedEventCount=0;
            hadReduceMoveTimeLast=0;
        }

        /**
         * Hides the overlay and clears the per-touch reduction only if a touch was active. The
         * runnable is cancelled in every case, so no long-press send follows a lift.
         */
        private void endTouch() {
                if (hasStartingTouchVideo) {
                    hasStartingTouchVideo = false;
                    hideGestUI();
                    hadReduceMoveTimeLast=0;
                }
            getHandler().removeCallbacks(autoMovingRunnableWithLongTouch);
        }

        private void hideGestUI() {
            if (videoTouchDirectView != null && videoTouchDirectView.getVisibility()==View.VISIBLE) {
                iconPoint.setVisibility(View.GONE);
                videoTouchDirectView.setVisibility(View.GONE);
            }
        }

        /**
         * true do something; false do nothing
         *
         * @param v
         * @param event
         * @return
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Without a listener, events are consumed and ignored.
            if(onVideoMoveTouchListener==null){//未控制到播放视频或无效
                return true;
            }
            int action = event.getAction();
            long curTimeStamp = System.currentTimeMillis();
            float x = event.getX(), y = event.getY();
            float xLastEventTmp = xLastEvent,yLastEventTmp = yLastEvent;//实时保存上次位置
            // Distance since the last send, or since touch down.
            float xMove = Math.abs(xLastEventTmp - x), yMove = Math.abs(yLastEventTmp - y);
            boolean startStop = action == MotionEvent.ACTION_DOWN,endStopOrCancel = action == MotionEvent.ACTION_UP|| action == MotionEvent.ACTION_CANCEL;
            // Setup runs on touch down, before the in-video check below uses videoMaxY.
            if(startStop) init();
            // endTouch on UP or CANCEL clears hasStartingTouchVideo, so the flag is read first and
            // the UP or CANCEL is still handled as part of the touch.
            boolean onTouchVideo = hasStartingTouchVideo;//需在endTouch之前原始数据
            if(endStopOrCancel){//抬起时结束本次触控
                endTouch();
            }

            if(startStop || onTouchVideo) {
                // Accepts touches above the bottom of the video, or anywhere while the size is
                // unknown. A ScrollView counts only when it is scrolled no more than MinOffset.
                if ((videoMaxY <= 0 || y <= videoMaxY)
                        && ( !isTouchingScrollView(v) || v.getScrollY()<=MinOffset)
                ) {
                    if (startStop) {
                        startTouch(curTimeStamp, x, y);
                        // At touch down no value exists yet. The first long-press send therefore
                        // comes after touchDelay*10 ms (860 ms at the middle level) and aims from
                        // the video centre.
                        autoMovingRunnableWithLongTouch.setEventInfo(touchDelay,event,lastEventValue);
                        getHandler().postDelayed(autoMovingRunnableWithLongTouch,touchDelay*MaxMoveXSpeed);
                        Log.d(TAG, " \n\n\n       \n.." + "down.start" + "..touch:::,(x,y):" + x + "," + y + ", lastEvent=" + lastEventValue + ", w:h=" + videoMaxX + ":" + videoMaxY + ", 要求最小偏移："  + MinOffset + " ,MinTouchDelay="+MinTouchDelay+", w:h="+onVideoMoveTouchListener.getVideoWidth()+","+onVideoMoveTouchListener.getVideoHeight());
                        return true;
                    } else if (onTouchVideo) {

                        // moveSpends is time since touch down. Subtracting the last send offset,
                        // less any reduction, gives the time since the last send, stretched by
                        // that reduction. A send is due when this exceeds touchDelay; the first
                        // send also needs more than 180 ms since touch down.
                        int moveSpends = (int) (curTimeStamp - startTimestamp);
                        int moveSpendsOfValid = Math.abs(moveSpends - (moveTimeLast-hadReduceMoveTimeLast));
                        boolean needControlResetDevPosition = moveSpendsOfValid > touchDelay && (moveTimeLast == 0 && moveSpends > 180 || moveTimeLast != 0);
                        //超延时就执行控制 && (第一次需要有一定移动就控制 || 已经移动过、发送过控制指令)

                        if(!endStopOrCancel)
                            refreshPointAndDirectToGestUI(needControlResetDevPosition,xMove,yMove,x,y,xLastEventTmp,yLastEventTmp);

                        // A cancel on the control layout with no send due is only logged, since
                        // the gesture went to another view.
                        if(endStopOrCancel&&v.getId()==R.id.frameLayoutWattP&& action==MotionEvent.ACTION_CANCEL &&!needControlResetDevPosition) {//触屏事件被转移，不控制
                            Log.d(TAG, "        invalid check(事件转移到ScrollView)---->down.cancel..touch:::,v:" + v.getClass().getSimpleName() + ",xMove:" + xMove + ",yMove:" + yMove + ",x:y=" + x + "," + y);
                        }else if(lastEventValue!=null && action==MotionEvent.ACTION_UP && (currentTouchSendedEventCount>3||curTimeStamp-startTimestamp>1200)){//抬起时发送停止指令
                            String s=toControlDevWithMoving(false,event,"9,0,0");
                            Log.d(TAG, "     手势开始时间"+(moveSpends)+"ms， 距离上次指令"+(moveSpendsOfValid)+"ms touch:up...云台控制停止   "+s);
                        }else if(needControlResetDevPosition || (endStopOrCancel &&(xMove>=MinOffset || yMove>=MinOffset))) {//移动每次满足一个最小刻度
                            if(!hadAutoResponse){
                                Log.d(TAG, action+"  touch: 等待前一次响应");
                            }else {
                                // A lift with no movement and no earlier send, under 1000 ms, is
                                // treated as a tap and sends nothing.
                                if(endStopOrCancel && moveSpends==moveSpendsOfValid && xMove==0 && yMove==0 && moveSpendsOfValid<1000)
                                    Log.d(TAG, "     手势开始时间"+(moveSpends)+"ms， 距离上次指令"+(moveSpendsOfValid)+"ms touch:.. end...(点击事件)   "+action);
                                else{
                                    int originTouchDelay = touchDelay;//原本延时
                                    // The send offset advances only for timed sends. A
                                    // lift-triggered send keeps the old offset.
                                    int originMoveTimeLast = needControlResetDevPosition ? moveSpends : moveTimeLast;
                                    moveTime = moveSpends;
                                    moveTimeLast = originMoveTimeLast;
                                    if(getHandler()!=null)
                                        getHandler().removeCallbacks(autoMovingRunnableWithLongTouch);
                                    String value;
                                    float MinOffsetHalf = MinOffset;
                                    // With no axis past MinOffset, the direction comes from the
                                    // previous value or, on a first send, from the touch's offset
                                    // to the video centre. Either way the speed is 10,10 and the
                                    // next wait is MinTouchDelay*10.
                                    if (yMove < MinOffsetHalf && xMove < MinOffsetHalf) {//没有明显方向时
                                        if(lastEventValue==null) {
                                            float xLastEventHalf = videoMaxX / 2;
                                            float yLastEventHalf = videoMaxY / 2;
                                            float xMoveOffsetAbs = Math.abs(xLastEventHalf - x), yMoveOffsetAbs = Math.abs(yLastEventHalf - y);
                                            if (xMoveOffsetAbs > MinOffset || yMoveOffsetAbs > MinOffset) {
                                                calcDirectAttrValue(xMoveOffsetAbs, yMoveOffsetAbs, x, y, xLastEventHalf, yLastEventHalf);
                                                gestDirectXSuggestion = gestDirectionX;
                                                gestDirectYSuggestion = gestDirectionY;//相对视频中心点测距
                                                value = getAttrDirectionValue()+",10,10";
                                                lastEventValue = value;
                                                Log.d(TAG, "总时长:" + moveSpends + "...有效时长:" + moveSpendsOfValid + "....reset..touch:" + value + "," + gestDirectionX + "," + gestDirectionY+", move:"+xMoveOffsetAbs+","+yMoveOffsetAbs);
                                            }else {
                                                // Too close to the centre on a first send: nothing
                                                // is sent and the runnable stays cancelled.
                                                return true;//相对中心点 无效偏移量大小 不控制设备
                                            }
                                        }else{//连续相同的指令
                                            Log.d(TAG, "继续上次的指令控制设备");
                                            String[] split = lastEventValue.split(",");
                                            value = split[0]+",10,10";
                                        }
                                        touchDelay=MinTouchDelay*MaxMoveXSpeed;
                                    } else {
                                        // calcDirectAttrValue's result is then replaced by the
                                        // suggestions from the last move refresh. On a lift that
                                        // refresh was the previous move event.
                                        calcDirectAttrValue(xMove, yMove, x, y, xLastEventTmp, yLastEventTmp);
                                        gestDirectionX = gestDirectXSuggestion;//矫正方向
                                        gestDirectionY = gestDirectYSuggestion;
                                        // Speed uses the distance from the last send, which is the
                                        // same as xMove and yMove. It also sets touchDelay for the
                                        // next cycle.
                                        calcSpeedXY(Math.abs(x - xLastEvent), Math.abs(y - yLastEvent));
                                        value = getAttrDirectionValue()+","+xSpeed+","+ySpeed;
                                        lastEventValue = value;

                                    }
                                    // The runnable is armed before sending, so if no further move
                                    // arrives, a send repeats after touchDelay.
                                    autoMovingRunnableWithLongTouch.setEventInfo(touchDelay,event,value);
                                    getHandler().postDelayed(autoMovingRunnableWithLongTouch,touchDelay);
                                    String result=toControlDevWithMoving(true, event, value);

                                    Log.d(TAG, "               after move      上次需间隔"+originTouchDelay+"ms; 方向改变导致的减少时长："+hadReduceMoveTimeLast+" 总时长："+moveSpends+",有效时长："+moveSpendsOfValid+":: shouldControl="+needControlResetDevPosition+"   "
                                            +action+"....下次需"+touchDelay+"毫秒，位置:.."+"sendEvent("+value+").result:"+result+"::"+(gestDirectionX== MyAttrGestureHandsDirection.None?"无水平位移":gestDirectionX== MyAttrGestureHandsDirection.Right?"向右👉":"向左👈")+(gestDirectionY== MyAttrGestureHandsDirection.None?"无垂直位移":gestDirectionY== MyAttrGestureHandsDirection.Up?" ⬆️":"⬇️")+"...touch:move..... x:("+xLastEventTmp+"->"+x+"), y:("+yLastEventTmp+"->"+y+") ,xMove="+xMove+",yMove="+yMove+",速度："+xMove/videoMaxX+","+yMove/videoMaxY+",max:"+videoMaxX+","+videoMaxY+",最小位移="+MinOffset);

                                    // The reduction is used up. The displacement origin moves to
                                    // this point.
                                    hadReduceMoveTimeLast = 0;
                                    xLastEvent = x;
                                    yLastEvent = y;
                                }
                            }
                        }
                        return true;
                    }
                    return true;
                }
            }

            // Touches outside the video, or in a scrolled ScrollView, hide the overlay. They are
            // consumed only if a touch on the video was already in progress.
            Log.i(TAG, action+":::.....touch: outside video. y:"+y+">"+videoMaxY+",x:"+videoMaxX+" ,isTouchVideo="+onTouchVideo);
            hideGestUI();
            return onTouchVideo;
        }

        /**
         * A third of the video dimension is full speed. Example: videoMaxX 1080 and an x offset of
         * 180 give 180/360*10 = 5. A y offset under MinOffset keeps the old ySpeed, say 1, so
         * touchDelay becomes 5*86 = 430 ms.
         */
        private void calcSpeedXY(float xSpeedOffset, float ySpeedOffset) {

            xSpeed = (!(videoMaxX > 0) || xSpeedOffset<MinOffset) ?xSpeed:(int)(xSpeedOffset / (videoMaxX / 3.0) * 10);
            xSpeed = xSpeed < MinMoveXSpeed ? MinMoveXSpeed : (xSpeed > MaxMoveXSpeed ? MaxMoveXSpeed : xSpeed);//1-10  1/3videoW为全速度
            ySpeed = (!(videoMaxY > 0) || ySpeedOffset<MinOffset)?ySpeed:(int)(ySpeedOffset / (videoMaxY / 3.0) * 10);
            ySpeed = ySpeed < MinMoveYSpeed ? MinMoveYSpeed : (ySpeed > MaxMoveYSpeed ? MaxMoveYSpeed : ySpeed);//1/3视频尺寸为全速度
            int limitSpeedXY = xSpeed > ySpeed ? xSpeed : ySpeed;
            touchDelay =  limitSpeedXY*MinTouchDelay;
        }


        /**
         * Updates the committed directions in place. An axis below MinOffset keeps its current
         * direction unless the other axis alone passed.
         */
        private void calcDirectAttrValue(float xMoveOffsetAbs, float yMoveOffsetAbs, float x, float y, float xLastEventTmp, float yLastEventTmp) {
            if (isOnlyOneDirection(xMoveOffsetAbs,yMoveOffsetAbs)) {
                if (xMoveOffsetAbs < MinOffset)
                    gestDirectionX = MyAttrGestureHandsDirection.None;//y方向移动
                else
                    gestDirectionY = MyAttrGestureHandsDirection.None;//x方向移动
            }
            gestDirectionX = calcGestDirectionX(xMoveOffsetAbs, x, xLastEventTmp, gestDirectionX);
            gestDirectionY = calcGestDirectionY(yMoveOffsetAbs, y, yLastEventTmp, gestDirectionY);
        }

        /**
         * A single real axis returns that axis, and None with None returns None. For diagonals,
         * any X that is not Left counts as Right, and any Y that is not Up counts as Down.
         */
        private MyAttrGestureHandsDirection getAttrDirectionXY(MyAttrGestureHandsDirection gestDirectionXTmp, MyAttrGestureHandsDirection curGestDirectionY) {
            if(gestDirectionXTmp==MyAttrGestureHandsDirection.None || curGestDirectionY==MyAttrGestureHandsDirection.None){
                return gestDirectionXTmp.getV() == MyAttrGestureHandsDirection.None.getV() ? curGestDirectionY : gestDirectionXTmp;
            }else{//斜向
                boolean isUp = curGestDirectionY.getV() == MyAttrGestureHandsDirection.Up.getV();
                if (gestDirectionXTmp.getV() == MyAttrGestureHandsDirection.Left.getV()) {
                    return isUp?MyAttrGestureHandsDirection.Left_up:MyAttrGestureHandsDirection.Left_Down;
                } else {
                    return isUp?MyAttrGestureHandsDirection.Right_Up:MyAttrGestureHandsDirection.Right_Down;
                }
            }
        }
        private int getAttrDirectionValue() {
            return getAttrDirectionXY(gestDirectionX,gestDirectionY).getV();
        }



        private void refreshIconPoint(){
        }
        /**
         * Movement equal to MinOffset counts as a direction. Only smaller values do not.
         */
        private boolean shouldDirection(float moveOffset) {
            return !(moveOffset < MinOffset) ;
        }

        /**
         * True when exactly one axis reaches MinOffset.
         */
        private boolean isOnlyOneDirection(float xMoveOffsetAbs, float yMoveOffsetAbs) {
            return shouldDirection(xMoveOffsetAbs) != shouldDirection(yMoveOffsetAbs);
        }

        /**
         * Screen x grows to the right, so an earlier x larger than the current one means Left.
         * Below MinOffset the passed-in direction comes back unchanged.
         */
        private MyAttrGestureHandsDirection calcGestDirectionX(float xMoveOffsetAbs, float x, float xLastEventTmp, MyAttrGestureHandsDirection curGestDirectionX) {
            if (!(xMoveOffsetAbs < MinOffset)) {
                if (xLastEventTmp > x) {
                    curGestDirectionX = MyAttrGestureHandsDirection.Left;
                } else {
                    curGestDirectionX = MyAttrGestureHandsDirection.Right;
                }
            }
            return curGestDirectionX;
        }

        /**
         * Screen y grows downward, so an earlier y larger than the current one means Up.
         */
        private MyAttrGestureHandsDirection calcGestDirectionY(float yMoveOffsetAbs, float y, float yLastEventTmp, MyAttrGestureHandsDirection curGestDirectionY) {
            if (!(yMoveOffsetAbs < MinOffset)) {
                if (yLastEventTmp > y) {
                    curGestDirectionY = MyAttrGestureHandsDirection.Up;
                } else {
                    curGestDirectionY = MyAttrGestureHandsDirection.Down;
                }
            }
            return curGestDirectionY;
        }
    }


    /**
     * 长按时反复触发移动事件
     */
    private class TouchDelayRunnableLongTouch implements Runnable{
        MotionEvent event;
        /**
         * Value for the next send. Null makes run derive the direction from the last touch point
         * against the video centre.
         */
        String nextAttrValue;
        int delay;
        /**
         * Set when a run found no response pending. The response listener then reposts this
         * runnable for its remaining delay.
         */
        boolean waitingResponse;

        @Override
        public void run() {
            // Stops the chain when the view is detached or the touch ended. After a lift it also
            // hides the overlay, which is how the delayed hide in the response listener takes
            // effect.
            if(getHandler()==null || !touchListener.hasStartingTouchVideo){
                if(!touchListener.hasStartingTouchVideo){
                    touchListener.hideGestUI();
                }
                return;
            }
            if(!hadAutoResponse){
                waitingResponse = true;
                return;
            }
            if(nextAttrValue==null){
                float xL = onVideoMoveTouchListener.getVideoWidth() / 2f, yL = onVideoMoveTouchListener.getVideoHeight() / 2f;
                float xMoveCenter = Math.abs(xL - xGestLast), yMoveCenter= Math.abs(yL - yGestLast);
                // Within 30 px of the centre on both axes it returns without reposting, which ends
                // the repeats for this touch.
                if(xMoveCenter<=30 && yMoveCenter<=30)
                    return;//相对视频中心点
                touchListener.calcDirectAttrValue(xMoveCenter,yMoveCenter,xGestLast,yGestLast,xL,yL);
                int directionValue = touchListener.getAttrDirectionValue();
                nextAttrValue=directionValue+","+touchListener.MaxMoveXSpeed+","+touchListener.MaxMoveYSpeed;
                delay = MinTouchDelay*touchListener.MaxMoveXSpeed;//最慢移动
                Log.d(TAG, "        reset value .....long touch: sendEvent("+nextAttrValue+"). ");
            }else{
                int directionValue = touchListener.getAttrDirectionValue();
                // Even with a stored value, the direction is rebuilt from the committed gesture
                // state, and the speed is fixed at 10,10.
                nextAttrValue=directionValue+","+touchListener.MaxMoveXSpeed+","+touchListener.MaxMoveYSpeed;
                delay = MinTouchDelay*touchListener.MaxMoveXSpeed;//最慢移动
            }
            waitingResponse = false;
            // Counts this send as a reduction, so onTouch's next due check waits less before its
            // own send.
            touchListener.hadReduceMoveTimeLast = delay;
            touchListener.lastEventValue=nextAttrValue;
            String opResult = hadAutoResponse?toControlDevWithMoving(true, event,nextAttrValue):"等待响应";
            Log.d(TAG, delay+" after        .....long touch: sendEvent("+nextAttrValue+").result:"+opResult);
            // Reposts itself, so sends repeat every MinTouchDelay*10 ms until a move, a lift or
            // the centre check stops them.
            getHandler().postDelayed(autoMovingRunnableWithLongTouch,delay);
        }
        /**
         * Called before each post so the next run sends with the newest delay and value.
         */
        void setEventInfo(int delay,MotionEvent event,String nextAttrValue){
            this.event=event;
            this.nextAttrValue=nextAttrValue;
            this.delay=delay;
        }
    }

    /**
     * One shared instance. Posting removes earlier copies first, so at most one pending run is
     * intended at a time.
     */
    private TouchDelayRunnableLongTouch autoMovingRunnableWithLongTouch = new TouchDelayRunnableLongTouch();
}

/*
 * Drives a playback progress row in the host activity: a seek bar and start and end time labels
 * inside a layout. Progress is simulated rather than read from a player. A runnable posted on the
 * layout's handler adds DELAY milliseconds to a counter on each tick, updates the bar and the
 * elapsed label, and reposts itself until the counter passes the duration or the layout stops
 * being visible. Callers set the duration directly or from a media entity, then use
 * showAndStartProgressing and hideAndStopProgressing. If the layout has no handler, scheduling
 * calls throw inside try blocks, so the exception is printed and no tick is scheduled.
 */
package com.garvira.zyit.view;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvira.R;
import com.oney.WebRTCModule.VideoTrackAdapter;
import com.alnolor.sdk.entity.MediaInfoRecorderEntity;

public class PlayRecordSeekBarView {
    String TAG = "PlayRecordSeekBarV" ;
    AppCompatActivity context;
    RelativeLayout relativeLayout;
    TextView tvTimeStart, tvTimeEnd;
    SeekBar seekBar;
    private MediaInfoRecorderEntity mediaInfoRecorder;
    private int durationMs;
    /**
     * Elapsed simulated playback in milliseconds; reset to zero by every start.
     */
    private long progressDuration =0 ;
    /**
     * Tick interval in milliseconds; also the step added to progressDuration on each tick.
     */
    private  int DELAY = 500 ;
    public PlayRecordSeekBarView(AppCompatActivity context) {
        this.context = context;
        this.initView();
        // Resets a static flag on the adapter class each time one of these views is built.
        VideoTrackAdapter.isTestingCacheVideoFlag = false ;
    }

    private void initView() {

        // The views are looked up in the activity's own layout, so they must already be in its
        // content view when this is constructed.
        this.relativeLayout = this.context.findViewById(R.id.relayout_play_record);

        this.tvTimeStart = this.context.findViewById(R.id.tv_start_time);
        this.tvTimeEnd = this.context.findViewById(R.id.tv_end_time);
        this.seekBar = this.context.findViewById(R.id.seekbarProgress);

        Log.d(TAG,"initView:"+relativeLayout+"..."+seekBar);
    }
    public RelativeLayout getRelativeLayout(){
        return this.relativeLayout ;
    }

    public void setMediaInfoRecorder(MediaInfoRecorderEntity record) {
        this.mediaInfoRecorder = record;
        if (record != null) {
            // The entity's duration is multiplied by 1000 before being stored as milliseconds; a
            // null entity sets zero.
            this.setDurationMs(record.getDuration() * 1000);
        } else {
            this.setDurationMs(0);
        }
    }

    public void setDurationMs(final int durationMs) {
        this.durationMs = durationMs;
        // The layout only has a handler while it is attached to a window; without one the duration
        // is still stored but the end label is not updated.
        if (this.getHandler() != null) {
            this.getHandler().post(() -> {
                if (this.tvTimeEnd != null) {
                    this.tvTimeEnd.setText(getTimeStrDuration(durationMs));
                }
            });
        }
    }

    public int getDurationMs() {
        return this.durationMs;
    }

    public void hideAndStopProgressing() {

        if (this.relativeLayout != null) {
            this.relativeLayout.setVisibility(View.INVISIBLE);
        }
        this.stopProgressing();
    }

    public void showAndStartProgressing() {
        // Zero keeps the stored duration, because only positive values replace it.
        this.showAndStartProgressing(0);
    }

    public void showAndStartProgressing(int durationMs) {
        if (durationMs > 0) {
            this.setDurationMs(durationMs);
        }
        if (this.relativeLayout != null) {
            this.relativeLayout.setVisibility(View.VISIBLE);
        }
        this.startProgressing();
    }

    private void exeProgresingRunnable() {
        try {
            // Hiding the layout by any means ends the tick chain on the next tick.
            if(this.relativeLayout.getVisibility() != View.VISIBLE){
                this.stopProgressing();
                return  ;
            }
           if (android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.P) {
                // On Android 9 and later the post carries the token, so removeCallbacksAndMessages
                // with it clears these posts; older versions post plainly, and removeCallbacks
                // covers that case.
                this.getHandler().postDelayed(runnableProgress,"UPDATE_TIME" ,DELAY);
            } else {
                this.getHandler().postDelayed(runnableProgress, DELAY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable runnableProgress = () -> {

        // With durationMs 1200, ticks land at 500, 1000 and 1500; the 1500 tick still updates the
        // views and then stops because it is past the duration.
        progressDuration += DELAY;
        updateTime();
        if (progressDuration <= durationMs) {
            exeProgresingRunnable();
        }
    };


    private void startProgressing() {
        try {
            // With no duration, both labels are cleared; the first tick then shows 00:00 and ends
            // the chain, since 500 is past 0.
            if (this.durationMs <= 0) {
                this.tvTimeStart.setText("");
                this.tvTimeEnd.setText("");
            }
            this.seekBar.setProgress(0);
            this.progressDuration = 0 ;
            // Both removals run before scheduling so that a restart never leaves two tick chains
            // running at once.
            this.getHandler().removeCallbacks(runnableProgress);
            this.getHandler().removeCallbacksAndMessages("UPDATE_TIME");
            this.exeProgresingRunnable();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopProgressing() {
        try {
            this.getHandler().removeCallbacks(runnableProgress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTime() {
        try {
            if (this.durationMs > 0) {
                // Progress is a percentage: 500 ms of 1200 gives (int) 41.66, so 41; the final
                // tick can go past 100.
                this.seekBar.setProgress((int) (this.progressDuration * 1.0 * 100 / this.durationMs));
            } else {
                this.seekBar.setProgress(0);
            }
            this.tvTimeStart.setText(getTimeStrDuration(this.progressDuration));
            Log.d(TAG,this.seekBar.getProgress()+" progressing...."+this.progressDuration+"/"+this.durationMs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getTimeStrDuration(long durationMS) {
        //ms 进行转换
        float second = durationMS / 1000;
        if (second >= 60) {
            float minute = second / 60;
            if (minute >= 60) {
                float hour = minute / 60;
                //计算剩下的时间
                minute = second % (60 * 60);
                second = minute % 60;
                return getIntStrFormat(hour) + ":" + getIntStrFormat(minute / 60) + ":" + getIntStrFormat(second);
            } else {
                second = second % 60;
                // Example: 75000 ms gives 75 seconds, minute 1.25, second 15, formatted as 01:15.
                return getIntStrFormat(minute) + ":" + getIntStrFormat(second);
            }
        } else {
            return "00:" + getIntStrFormat(second);
        }

    }

    /**
     * 格式化成数字字符串(i=1, 返回：01数字)
     */
    private String getIntStrFormat(float i) {

        // Truncates to an int and pads single digits with a zero; 9.9 gives 09 and 12.5 gives 12.
        return (i >= 10 ? "" : "0") + (int) i;
    }

    private Handler getHandler() {
        // Returns null until the layout is attached, and callers then fail inside their own try
        // blocks or skip the update.
        if (this.relativeLayout != null && this.relativeLayout.getHandler() != null) {
            return this.relativeLayout.getHandler();
        }
        return null;
    }
}

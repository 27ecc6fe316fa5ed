/*
 * Shows a download-style dialog with a message, a read-only progress bar, a byte counter and OK
 * and cancel buttons. The caller sets the total size once, then calls updateProgressBytesLen
 * repeatedly with a progress value and the bytes done; the counter shows both sizes in rough
 * units. When the progress value reaches 100, the message wording and the cancel button label
 * switch to a finished state. Button presses and the back key go to callbacks stored by
 * setAllTextNotShow or setBtnClickListener, and each button press ends by cancelling the dialog.
 */
package com.garvira.zyit.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvira.IconFontTextview;
import com.garvira.R;

public class MyAlertProgressDialog extends Dialog {
    private TextView tv_text, tv_progressv;
    private Button btn_ok , btn_cancle;
    private IconFontTextview iv_icon;
    ViewTreeObserver vto ;
    /**
     * Points back at this same instance; show and cancel are called through it.
     */
    private MyAlertProgressDialog dialog ;
    private Activity contetxAc ;
    private SeekBar seekBar ;
    /**
     * Set by setTotalSizeBytesLen; the counter text is built from totalSizeStr instead.
     */
    private int totalSize ;
    /**
     * Formatted once from the first positive total and kept after that, so later totals do not
     * change the counter's right-hand side.
     */
    private String totalSizeStr ;
    /**
     * Bytes in one megabyte, held as a float so the division in getByteLenDesc keeps its fraction
     * before truncation.
     */
    private float ByteLen_1M = 1024*1024 ;
    public MyAlertProgressDialog(Activity con) {
        this(con,R.style.mystyle_myalertdialog_nocancle);
    }

    public MyAlertProgressDialog(Activity con, int theme) {
        super(con, theme);
        setContentView(R.layout.myalert_dialog_progress);
        this.dialog = this ;
        this.contetxAc=con ;

        this.init();
    }

    private void init() {
        tv_text = this.findViewById(R.id.tv_mydialog_text);
        seekBar=this.findViewById(R.id.mydialog_progressbar);
        // Disabled so the user cannot drag the bar; only updateProgressBytesLen moves it.
        seekBar.setEnabled(false);
        btn_ok = this.findViewById(R.id.btn_mydialog_ok);
        btn_cancle = this.findViewById(R.id.btn_mydialog_cancle);
        tv_progressv = this.findViewById(R.id.tv_mydialog_progressv);
        iv_icon = this.findViewById(R.id.iv_mydialog_icon);
        btn_ok.setOnClickListener(new onOkdialogClickListener());
        btn_cancle.setOnClickListener(new OnCancleAlertDialogClickListener());
    }
    public SeekBar getProgressBar(){
        return this.seekBar ;
    }
    public void setDialogIconTextId(int iconResId){
        // Zero hides the icon and returns; any other value is used as a string resource for the
        // icon text, without restoring visibility.
        if(iconResId == 0){
            iv_icon.setVisibility(View.GONE);
            return ;
        }
        iv_icon.setText(iconResId);
    }
    public void setDialogIconText(int iconResId, int iconStyleColor) {
        setDialogIconTextId(iconResId);
        iv_icon.setTextColor(ContextCompat.getColor(getContext(), iconStyleColor));
    }

    public void setBtnText(String okText ,String cancelText){
        btn_ok.setText(okText);
        btn_cancle.setText(cancelText);
    }

    public void setBtnClickListener(ProgressCallOkListener OkListener , CancleBackListener cancleListener){
        // Only stores the callbacks; unlike the other dialogs' version, message text is left
        // untouched.
        listenerOk = OkListener ;
        listenerCancle = cancleListener ;
    }

    public void setAllText(final String meassage , ProgressCallOkListener listenerOk , CancleBackListener listener){
        this.setAllTextNotShow(meassage, listenerOk,  listener);
        dialog.show();
    }

    public void setMeassageText(final String message) {
        //字数检测
        vto = tv_text.getViewTreeObserver();
        // The message is not trimmed, and by Java string concatenation a null message shows as the
        // word null.
        tv_text.setText("\t\t\t\b\b" + message);
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // Removes itself on the first pre-draw so the gravity is chosen once, after layout
                // has counted lines; returning true lets that frame draw.
                tv_text.getViewTreeObserver().removeOnPreDrawListener(this);
                if (tv_text.getLineCount() == 1) {
                    tv_text.setGravity(Gravity.CENTER);
                } else {
                    tv_text.setGravity(Gravity.START);
                }
                return true;
            }
        });
    }

    /**
     * 设置消息和回调，不显示对话框
     */
    public void setAllTextNotShow(final String meassage , ProgressCallOkListener listenerOk , CancleBackListener listener){
        //初始化
        vto = tv_text.getViewTreeObserver();
        this.listenerOk = listenerOk ;
        this.listenerCancle = listener ;

        //字数检测
        tv_text.setText("\t\t\t\b\b"+ (meassage != null ? meassage.trim() : ""));
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                tv_text.getViewTreeObserver().removeOnPreDrawListener(this);
                if(tv_text.getLineCount() == 1){
                    tv_text.setGravity(Gravity.CENTER);
                }else{
                    tv_text.setGravity(Gravity.START);
                }
                return true;
            }
        });


    }
    public void setTotalSizeBytesLen(int totalBytesLen){
        this.totalSize = totalBytesLen ;
        // Zero or negative totals leave the counter text unset, so updates move the bar but not
        // the counter until a positive total arrives.
        if(this.totalSizeStr == null && totalBytesLen > 0) {
            this.totalSizeStr = this.getByteLenDesc(totalBytesLen);
        }
    }
    public void updateProgressBytesLen(int updateProgressV , int updateBytesLen){
        // The value is passed straight to the SeekBar, so it is measured against the bar's own
        // maximum; the finished state below triggers only at exactly 100.
        this.getProgressBar().setProgress(updateProgressV);
        if(this.totalSizeStr != null){
            // For example, 512000 bytes done of 3000000 shows 500KB/2M.
            this.tv_progressv.setText(this.getByteLenDesc(updateBytesLen)+"/"+this.totalSizeStr);
        }
        if(updateProgressV == 100){
            // Replaces the in-progress wording in the message with the success wording; the cancel
            // button is relabelled but still runs the cancel path.
            tv_text.setText(tv_text.getText().toString().replace("正在" ,"已成功"));
            btn_cancle.setText("安装");
        }

    }
    public int getProgress(){

        return  this.getProgressBar().getProgress();
    }
    private String getByteLenDesc(int bytesLength){

        // Values up to and including 1024 stay in bytes, so 1024 gives 1024Byte. Larger values are
        // truncated, not rounded: 1500 gives 1KB and 3000000, about 2.86 MB, gives 2M.
        if(bytesLength > 1024){
            if(bytesLength > this.ByteLen_1M){
                int len = (int)(bytesLength/this.ByteLen_1M) ;
                return  len+"M";
            }else{

                int len = (int)(bytesLength/1024d) ;
                return  len+"KB";
            }

        }
        return bytesLength+"Byte" ;
    }
    public interface ProgressCallOkListener{

        public Object callToOKback(SeekBar seekBar);
    }
    public interface CancleBackListener{

        public  Object callToback() ;
    }
    //*************************************对话取消框监听******************************************************
    /**
     * 隐藏对话框
     */
    private void missDialog(){
        if(dialog != null){
            dialog.cancel();
        }
    }
    private class onOkdialogClickListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            //回调判断
            if(listenerOk != null){
                // The callback receives the progress bar so it can read the current value, and
                // runs before the dialog is cancelled.
                listenerOk.callToOKback(seekBar);
            }

            missDialog();
        }
    }

    private class OnCancleAlertDialogClickListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            //取消dialog
            missDialog();
            //回调判断
            if(listenerCancle != null){
                listenerCancle.callToback();
            }
        }

    }

    private ProgressCallOkListener listenerOk ;
    private CancleBackListener listenerCancle ;

    /**
     * 回调接口
     */
    public interface CallBackKeyDownListener{

        public  Object callToKeyDownback() ;
    }
    private  CallBackKeyDownListener onkeyDownBackListener ;
    public void setOnkeyDownBackListener(CallBackKeyDownListener onkeydownListener){
        //监听按键的退出
        this.onkeyDownBackListener = onkeydownListener ;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                if(onkeyDownBackListener != null){
                    // The listener is only notified; the result comes from the default Dialog
                    // handling, so the back key is not consumed here.
                    onkeyDownBackListener.callToKeyDownback();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    
}

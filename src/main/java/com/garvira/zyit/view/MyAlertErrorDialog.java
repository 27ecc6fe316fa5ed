/*
 * Shows an error message with an optional icon and a single OK button, and calls back when OK is
 * pressed or the back key goes down. The constructor inflates the layout and looks up the views,
 * so callers set the message and callback with setAllTextNotShow or setAllText, which also shows
 * the dialog. A one-shot pre-draw check centres a message that fits on one line and left-aligns a
 * longer one. The OK press runs the stored callback and then cancels the dialog.
 */
package com.garvira.zyit.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvira.IconFontTextview;
import com.garvira.R;

public class MyAlertErrorDialog extends Dialog {

    private Context context;
    private TextView  tv_text;
    private Button  btn_ok;
    private IconFontTextview iv_icon;
    ViewTreeObserver vto;
    /**
     * Points back at this same instance; show and cancel are called through it.
     */
    private MyAlertErrorDialog dialog;
    public MyAlertErrorDialog(Context con) {
        this(con, R.style.mystyle_myalertdialog_nocancle);
    }

    public MyAlertErrorDialog(Context con, int theme) {
        super(con, theme);
        // The content view must be set before init, because init looks up its views in this
        // layout.
        setContentView(R.layout.myalerterr_dialog_errordialog);
        dialog = this;


        this.init();
    }

    private void init() {
        tv_text = this.findViewById(R.id.tv_mydialog_text);
        btn_ok = this.findViewById(R.id.btn_mydialog_ok);
        btn_ok.setOnClickListener(new onOkdialogClickListener());
        iv_icon = this.findViewById(R.id.iv_myerrordialog_icon);
    }


    public void setAllText(String meassage, CallOkListener listenerOk) {
        this.setAllTextNotShow(meassage, listenerOk);
        // Text and callback are stored before the dialog appears.
        dialog.show();
    }

    public void setAllTextNotShow(final String meassage, CallOkListener listenerOk) {

        //初始化
        this.listenerOk = listenerOk;
        // A null message shows as empty. This prefix has two more spaces than the other dialogs use.
        tv_text.setText("\t\t\t\b\b  " + (meassage != null ? meassage.trim() : ""));
        //处理方向
        vto = tv_text.getViewTreeObserver();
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

    public void setBtnText(String btnText) {
        btn_ok.setText(btnText);
    }

    public void setDialogIconTextId(int iconResId) {
        // Zero hides the icon and returns; any other value is used as a string resource for the
        // icon text, without restoring visibility.
        if (iconResId == 0) {
            iv_icon.setVisibility(View.GONE);
            return;
        }
        iv_icon.setText(iconResId);
    }

    public void setDialogIconText(int iconResId, int iconStyleColor) {
        setDialogIconTextId(iconResId);
        // iconStyleColor is a color resource id; it is applied even when a zero id has hidden the
        // icon.
        iv_icon.setTextColor(ContextCompat.getColor(getContext(), iconStyleColor));
    }

    public String getBtnText() {
        // An empty button label is reported as null rather than an empty string.
        if (TextUtils.isEmpty(btn_ok.getText())) {
            return null;
        }
        return btn_ok.getText().toString();
    }

    private CallOkListener listenerOk;

    //回调
    public interface CallOkListener {

        public Object callToOKback();
    }


    //*************************************对话取消框监听******************************************************

    /**
     * 隐藏对话框
     */
    private void missDialog() {
        if (dialog != null) {
            // cancel rather than dismiss, so any cancel listener registered on the Dialog also
            // fires.
            dialog.cancel();
        }
    }

    private class onOkdialogClickListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            //回调判断
            if (listenerOk != null) {
                // The callback runs while the dialog is still showing and may be null, in which
                // case OK only closes; its return value is ignored.
                listenerOk.callToOKback();
            }

            missDialog();
        }
    }

    /**
     * 回调接口
     */
    public interface CallBackKeyDownListener {

        public Object callToKeyDownback();
    }

    private CallBackKeyDownListener onkeyDownBackListener;

    public void setOnkeyDownBackListener(CallBackKeyDownListener onkeydownListener) {
        //监听按键的退出
        this.onkeyDownBackListener = onkeydownListener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (onkeyDownBackListener != null) {
                    // The listener is only notified; the result comes from the default Dialog
                    // handling, so the back key is not consumed here.
                    onkeyDownBackListener.callToKeyDownback();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}

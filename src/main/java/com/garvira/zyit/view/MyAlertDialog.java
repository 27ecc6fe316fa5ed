/*
 * Builds a confirm dialog with an icon, an optional title, a message and OK and cancel buttons,
 * and passes button presses and the back key to callbacks the caller supplies. The constructor
 * inflates the layout and looks up every view, so all setters work before the dialog is shown.
 * Callers fill it with setAllTextNotShow, or setAllText, which also shows it, plus the icon and
 * button setters. Each message setter queues a one-shot pre-draw check that centres single-line
 * text and left-aligns longer text. The callback fields are shared with the two private click
 * listeners, and each press ends by cancelling the dialog.
 */
package com.garvira.zyit.view;

import android.app.Activity;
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

public class MyAlertDialog extends Dialog {

    private TextView tv_text, tv_title;
    private Button btn_ok, btn_cancle;
    ViewTreeObserver vto;
    private IconFontTextview iv_icon;
    /**
     * Points back at this same instance; show and cancel are called through it.
     */
    private MyAlertDialog dialog;

    /**
     * Both one-argument constructors apply the fixed dialog style and do the same work as the
     * two-argument forms.
     */
    public MyAlertDialog(Activity con) {
        this(con, R.style.mystyle_myalertdialog_nocancle);
    }

    public MyAlertDialog(Context con) {
        this(con, R.style.mystyle_myalertdialog_nocancle);
    }

    public MyAlertDialog(Context con, int theme) {
        super(con, theme);
        // The content view must be set before init runs, because init looks every view up in this
        // layout.
        setContentView(R.layout.myalert_dialog_alert);
        dialog = this;

        this.init();
    }

    public MyAlertDialog(Activity con, int theme) {
        super(con, theme);
        setContentView(R.layout.myalert_dialog_alert);
        dialog = this;

        this.init();
    }

    private void init() {
        tv_title = this.findViewById(R.id.tv_mydialog_title);
        tv_text = this.findViewById(R.id.tv_mydialog_text);
        btn_ok = this.findViewById(R.id.btn_mydialog_ok);
        btn_cancle = this.findViewById(R.id.btn_mydialog_cancle);
        iv_icon = this.findViewById(R.id.iv_mydialog_icon);
        // The listeners read the callback fields only when clicked, so callbacks may be set or
        // replaced at any time after construction.
        btn_ok.setOnClickListener(new onOkdialogClickListener());
        btn_cancle.setOnClickListener(new OnCancleAlertDialogClickListener());
    }

    public void setDialogIconTextId(int iconResId) {
        // Zero hides the icon view and returns; any other value is used as a string resource for
        // the icon text. A later non-zero call does not make a hidden icon visible again.
        if(iconResId == 0){
            iv_icon.setVisibility(View.GONE);
            return;
        }
        iv_icon.setText(iconResId);
    }

    public void setDialogIconText(int iconResId, int iconStyleColor) {
        setDialogIconTextId(iconResId);
        // iconStyleColor is a color resource id resolved against the dialog's context; the color
        // is applied even when a zero id has hidden the icon.
        iv_icon.setTextColor(ContextCompat.getColor(getContext(), iconStyleColor));
    }

    public void setBtnText(String okText, String cancelText) {
        btn_ok.setText(okText);
        btn_cancle.setText(cancelText);
    }

    public void setBtnClickListener(CallOkListener OkListener, CancleBackListener cancleListener) {
        // Passes null for title and message, so this also hides the title and resets the message
        // to the bare prefix; call it before any text setter, not after.
        this.setAllTextNotShow(null, null, OkListener, cancleListener);
    }

    /**
     * 记得调用之前设置图标
     */
    public void setAllText(String title, String message, CallOkListener listenerOk, CancleBackListener listener) {
        this.setAllTextNotShow(title, message, listenerOk, listener);
        // Text and callbacks are in place before the dialog appears.
        this.dialog.show();
    }

    /**
     * 设置提示框标题
     */
    public void setDialogTitle(String title) {
        // Both null and empty titles hide the title view rather than showing a blank line.
        if (!TextUtils.isEmpty(title)) {
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(title);
        } else {
            tv_title.setVisibility(View.GONE);
        }
    }

    /**
     * 设置提示框消息内容
     */
    public void setMeassageText(final String message) {
        //字数检测
        vto = tv_text.getViewTreeObserver();
        // Unlike setAllTextNotShow, the message is not trimmed, and by Java string concatenation a
        // null message shows as the word null.
        tv_text.setText("\t\t\t\b\b" + message);
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // Removes itself on the first pre-draw so the check runs once, after layout has
                // produced a line count; returning true lets that frame draw.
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

    public String trimTB(String message) {
        // Null or empty input gives null; other input is trimmed, so a string of only spaces comes
        // back as an empty string, not null.
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        return message.trim();
    }

    /**
     * 设置消息和回调，不显示对话框
     */
    public void setAllTextNotShow(String title, final String message, CallOkListener listenerOk, CancleBackListener listener) {

        //初始化
        vto = tv_text.getViewTreeObserver();
        // Each call replaces both stored callbacks; passing null clears one, and the matching
        // button then only cancels the dialog.
        this.listenerOk = listenerOk;
        this.listenerCancle = listener;

        setDialogTitle(title);
        //字数检测

        String trimmed = trimTB(message);
        // A null or empty message leaves just the prefix in the text view.
        tv_text.setText("\t\t\t\b\b" + (trimmed == null ? "" : trimmed));
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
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

    private CallOkListener listenerOk;
    private CancleBackListener listenerCancle;

    //回调
    public interface CallOkListener {

        public Object callToOKback();
    }

    public interface CancleBackListener {

        public Object callToback();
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
                // The OK callback runs while the dialog is still showing, before it is cancelled;
                // its return value is ignored.
                listenerOk.callToOKback();
            }

            missDialog();
        }
    }

    private class OnCancleAlertDialogClickListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            //取消dialog
            missDialog();
            //回调判断
            if (listenerCancle != null) {
                listenerCancle.callToback();
            }
        }

    }

    /**
     * 回调接口
     */
    public interface CallAlertBackKeyDownListener {

        public Object callToKeyDownback();
    }

    private CallAlertBackKeyDownListener onkeyDownBackListener;

    public void setOnkeyDownBackListener(CallAlertBackKeyDownListener onkeydownListener) {
        //监听按键的退出
        this.onkeyDownBackListener = onkeydownListener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (onkeyDownBackListener != null) {
                    // The listener is only notified; the result always comes from the default
                    // Dialog handling, so the listener cannot consume the back key.
                    onkeyDownBackListener.callToKeyDownback();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}

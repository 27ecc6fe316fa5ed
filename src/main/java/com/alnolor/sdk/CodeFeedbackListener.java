/*
 * Handles the server reply to a feedback submission made through CloudApi. It keeps the feedback
 * id and content so that it can retry the submission through sendFeedback3 when the reply does not
 * report code 200.
 */
package com.alnolor.sdk;

import android.util.Log;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.utils.JsonResultParser;
import com.alnolor.sdk.utils.NetUtil;

final class CodeFeedbackListener implements NetUtil.ResponseCallback {
    final CloudApi outer;
    final ZYListener listener;
    final String feedbackId;
    final String feedbackContent;

    CodeFeedbackListener(CloudApi outer, ZYListener listener, String feedbackId, String feedbackContent) {
        this.outer = outer;
        this.listener = listener;
        this.feedbackId = feedbackId;
        this.feedbackContent = feedbackContent;
    }

    @Override
    public final void onResponse(String result) {
        // A null reply, or one without "{", is ignored and the listener is never called. Code 200
        // counts as success whether it is parsed as a number or as the string payload.
        if (result != null && result.contains("{")) {
            JsonResultParser.ParseResult pcode = this.outer.responseParser.parseJsonField("code", result);
            boolean codeIs200 = pcode.retCode == 200 || "200".equals(pcode.payload);
            if (codeIs200) {
                if (this.listener != null) {
                    this.listener.callBackRetcode(200, pcode.errorMessage);
                }
            } else {
                Log.w("ZYNetApi", "  userFeedbackcNew:" + pcode.retCode + "." + pcode.errorMessage + ".." + result);
                this.outer.sendFeedback3(this.feedbackId, this.feedbackContent, this.listener);
            }
        }

    }
}

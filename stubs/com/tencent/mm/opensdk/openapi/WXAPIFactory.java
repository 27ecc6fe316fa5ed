// Stand-in for WeChat OpenSDK (no WeChat app here): sign-in is denied and pay answers unpaid unless a test sets authCode / paid; answers come back by starting the app's wxapi.WXEntryActivity.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public final class WXAPIFactory {
    /** Whether a WeChat app is present; none is, unless a test says so. */
    public static boolean installed = false;
    /** The code the user's sign-in consent yields; null: the user denies. */
    public static String authCode = null;
    /** Whether the user pays; only a test's own call sets it. */
    public static boolean paid = false;

    private WXAPIFactory() {}

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            public boolean registerApp(String id) { return installed; }
            public boolean isWXAppInstalled() { return installed; }
            public boolean openWXApp() { return installed; }

            public boolean sendReq(BaseReq req) {
                if (!installed) return false;
                Intent answer = new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (req instanceof SendAuth.Req) {
                    answer.putExtra("type", "auth").putExtra("code", authCode).putExtra("state", ((SendAuth.Req) req).state)
                            .putExtra("errCode", authCode == null ? BaseResp.ErrCode.ERR_AUTH_DENIED : BaseResp.ErrCode.ERR_OK);
                } else if (req instanceof PayReq) {
                    answer.putExtra("type", "pay").putExtra("prepayId", ((PayReq) req).prepayId).putExtra("extData", ((PayReq) req).extData)
                            .putExtra("errCode", paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_COMM);
                } else {
                    return false;
                }
                context.startActivity(answer);
                return true;
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                String type = intent == null ? null : intent.getStringExtra("type");
                BaseResp resp;
                if ("auth".equals(type)) {
                    SendAuth.Resp r = new SendAuth.Resp();
                    r.code = intent.getStringExtra("code");
                    r.state = intent.getStringExtra("state");
                    resp = r;
                } else if ("pay".equals(type)) {
                    PayResp r = new PayResp();
                    r.prepayId = intent.getStringExtra("prepayId");
                    r.extData = intent.getStringExtra("extData");
                    resp = r;
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_COMM);
                handler.onResp(resp);
                return true;
            }
        };
    }
}

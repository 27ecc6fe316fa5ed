package com.garvira.wxapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.garvira.MainApplication;
import com.garvira.ZYIT;
import com.garvira.zyit.Contants;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

/**
 * WeChat's callback screen: sends sign-in and pay requests to WeChat and hands its answer to the waiting listener.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public interface ListenerWechatAPI {
        String callback(HashMap<String, Object> info, boolean isSendSuccess);
    }

    private static ListenerWechatAPI listener;

    private static IWXAPI createApi(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, Contants.APPID_weiChat, true);
        api.registerApp(Contants.APPID_weiChat);
        return api;
    }

    public static void oauth(String state, ListenerWechatAPI l) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        send(req, l);
    }

    public static void pay(String prepayId, String nonceStr, String timeStamp, String sign, String tag, ListenerWechatAPI l) {
        PayReq req = new PayReq();
        req.appId = Contants.APPID_weiChat;
        req.partnerId = Contants.MCH_ID_wei;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.packageValue = "Sign=WXPay";
        req.sign = sign;
        req.extData = tag;
        send(req, l);
    }

    private static void send(BaseReq req, ListenerWechatAPI l) {
        listener = l;
        if (!createApi(MainApplication.getInstance()).sendReq(req)) {
            listener = null;
            if (l != null) l.callback(null, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createApi(this).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("wxcode", resp.errCode);
        info.put("success", resp.errCode == BaseResp.ErrCode.ERR_OK);
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            info.put("token", ((SendAuth.Resp) resp).code);
        }
        WritableMap event = Arguments.createMap();
        event.putInt("wxcode", resp.errCode);
        ZYIT.emitEvent(resp instanceof SendAuth.Resp ? Contants.WechatEventOauth : Contants.WechatEventPay, event);
        ListenerWechatAPI l = listener;
        listener = null;
        if (l != null) l.callback(info, true);
    }
}

// Stand-in for WeChat OpenSDK's request base (no WeChat app here).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}

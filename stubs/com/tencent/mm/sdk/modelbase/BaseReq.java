// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq, the base of requests to
// WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}

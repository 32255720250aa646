// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXWebpageObject, a plain data holder.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    public WXWebpageObject() {
    }

    @Override
    public String toString() {
        return "webpage " + webpageUrl;
    }
}

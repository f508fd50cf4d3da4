// Stand-in for the WeChat OpenSDK (WeChat's sign-in and share, which only the signed WeChat app
// answers), written for this project.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

/** A web page link to share. */
public final class WXWebpageObject implements WXMediaMessage.IMediaObject {
    private static final String KEY_WEBPAGE_URL = "wxstub.msg.webpage_url";

    public String webpageUrl;

    @Override
    public void toBundle(Bundle b) {
        b.putString(KEY_WEBPAGE_URL, webpageUrl);
    }

    /** Rebuilds an object written by toBundle, or returns null when the bundle holds none. */
    static WXWebpageObject fromBundle(Bundle b) {
        if (!b.containsKey(KEY_WEBPAGE_URL)) {
            return null;
        }
        WXWebpageObject obj = new WXWebpageObject();
        obj.webpageUrl = b.getString(KEY_WEBPAGE_URL);
        return obj;
    }
}

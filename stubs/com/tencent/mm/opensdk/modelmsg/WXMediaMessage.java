// Stand-in for the WeChat OpenSDK (WeChat's sign-in and share, which only the signed WeChat app
// answers), written for this project.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

/** A message to share: a media object plus the title, description and thumbnail shown with it. */
public final class WXMediaMessage {
    /** The shared content; it writes its own fields into the request bundle. */
    public interface IMediaObject {
        void toBundle(Bundle b);
    }

    private static final String KEY_TITLE = "wxstub.msg.title";
    private static final String KEY_DESCRIPTION = "wxstub.msg.description";
    private static final String KEY_THUMB_DATA = "wxstub.msg.thumb_data";

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    void toBundle(Bundle b) {
        b.putString(KEY_TITLE, title);
        b.putString(KEY_DESCRIPTION, description);
        b.putByteArray(KEY_THUMB_DATA, thumbData);
        if (mediaObject != null) {
            mediaObject.toBundle(b);
        }
    }

    /** Rebuilds a message written by toBundle, or returns null when the bundle holds none. */
    static WXMediaMessage fromBundle(Bundle b) {
        // toBundle always writes the title key, even for a null title.
        if (!b.containsKey(KEY_TITLE)) {
            return null;
        }
        WXMediaMessage msg = new WXMediaMessage(WXWebpageObject.fromBundle(b));
        msg.title = b.getString(KEY_TITLE);
        msg.description = b.getString(KEY_DESCRIPTION);
        msg.thumbData = b.getByteArray(KEY_THUMB_DATA);
        return msg;
    }
}

// Stand-in for the WeChat OpenSDK (WeChat's sign-in and share, which only the signed WeChat app
// answers), written for this project.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;

/** Share: the app sends a Req carrying a message and the scene to share it to. */
public final class SendMessageToWX {
    private static final String KEY_SCENE = "wxstub.msg.scene";

    private SendMessageToWX() {
    }

    public static final class Req extends BaseReq {
        /** A chat with a contact. */
        public static final int WXSceneSession = 0;
        /** The user's timeline (Moments). */
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        public Req() {
        }

        public Req(Bundle b) {
            super(b);
            scene = b.getInt(KEY_SCENE);
            message = WXMediaMessage.fromBundle(b);
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
        }

        @Override
        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putInt(KEY_SCENE, scene);
            if (message != null) {
                message.toBundle(b);
            }
        }
    }
}

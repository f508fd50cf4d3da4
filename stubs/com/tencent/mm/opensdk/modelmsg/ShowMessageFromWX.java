// Stand-in for the WeChat OpenSDK (WeChat's sign-in and share, which only the signed WeChat app
// answers), written for this project.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;

/** WeChat asks the app to show content (for instance after the user opens a shared link). */
public final class ShowMessageFromWX {
    private ShowMessageFromWX() {
    }

    public static final class Req extends BaseReq {
        public Req() {
        }

        public Req(Bundle b) {
            super(b);
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX;
        }
    }
}

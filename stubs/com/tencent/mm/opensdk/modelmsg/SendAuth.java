// Stand-in for the WeChat OpenSDK (WeChat's sign-in and share, which only the signed WeChat app
// answers), written for this project.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/** Sign-in: the app sends a Req, and WeChat answers with a Resp carrying a one-time code. */
public final class SendAuth {
    private static final String KEY_SCOPE = "wxstub.auth.scope";
    private static final String KEY_STATE = "wxstub.auth.state";
    private static final String KEY_CODE = "wxstub.auth.code";

    private SendAuth() {
    }

    public static final class Req extends BaseReq {
        public String scope;
        public String state;

        public Req() {
        }

        public Req(Bundle b) {
            super(b);
            scope = b.getString(KEY_SCOPE);
            state = b.getString(KEY_STATE);
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString(KEY_SCOPE, scope);
            b.putString(KEY_STATE, state);
        }
    }

    public static final class Resp extends BaseResp {
        public String code;

        public Resp() {
        }

        public Resp(Bundle b) {
            super(b);
            code = b.getString(KEY_CODE);
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString(KEY_CODE, code);
        }
    }
}

// Stand-in for the WeChat OpenSDK (WeChat's sign-in and share, which only the signed WeChat app
// answers), written for this project.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

/** A response from WeChat; it travels as Intent extras written by toBundle. */
public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -1;
        int ERR_AUTH_DENIED = -2;
    }

    /** Boolean extra set to true in response bundles; request bundles lack it. */
    public static final String KEY_IS_RESP = "wxstub.is_resp";
    private static final String KEY_ERR_CODE = "wxstub.err_code";

    public int errCode;

    protected BaseResp() {
    }

    /** Reads back the fields written by toBundle; subclasses extend it with their own fields. */
    protected BaseResp(Bundle b) {
        errCode = b.getInt(KEY_ERR_CODE);
    }

    public abstract int getType();

    public void toBundle(Bundle b) {
        b.putBoolean(KEY_IS_RESP, true);
        b.putInt(BaseReq.KEY_TYPE, getType());
        b.putInt(KEY_ERR_CODE, errCode);
    }
}

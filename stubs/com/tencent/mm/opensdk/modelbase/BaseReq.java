// Stand-in for the WeChat OpenSDK (WeChat's sign-in and share, which only the signed WeChat app
// answers), written for this project.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

/** A request; it travels between the app and WeChat as Intent extras written by toBundle. */
public abstract class BaseReq {
    /** Int extra holding the command type; present in every request and response bundle. */
    public static final String KEY_TYPE = "wxstub.type";
    /** String extra naming the app that sent the intent; what WeChat sends names com.tencent.mm. */
    public static final String KEY_SENDER = "wxstub.sender";
    private static final String KEY_TRANSACTION = "wxstub.transaction";

    public String transaction;

    protected BaseReq() {
    }

    /** Reads back the fields written by toBundle; subclasses extend it with their own fields. */
    protected BaseReq(Bundle b) {
        transaction = b.getString(KEY_TRANSACTION);
    }

    public abstract int getType();

    public void toBundle(Bundle b) {
        b.putInt(KEY_TYPE, getType());
        b.putString(KEY_TRANSACTION, transaction);
    }
}

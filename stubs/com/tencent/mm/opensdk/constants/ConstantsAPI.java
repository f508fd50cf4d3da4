// Stand-in for the WeChat OpenSDK (WeChat's sign-in and share, which only the signed WeChat app
// answers), written for this project.
package com.tencent.mm.opensdk.constants;

/** Command types carried by requests and responses (see BaseReq.getType, BaseResp.getType). */
public final class ConstantsAPI {
    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
    public static final int COMMAND_GETMESSAGE_FROM_WX = 3;
    public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;

    private ConstantsAPI() {
    }
}

// Stand-in for the WeChat OpenSDK (WeChat's sign-in and share, which only the signed WeChat app
// answers), written for this project.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/** The app's link to WeChat; get one from WXAPIFactory.createWXAPI. */
public interface IWXAPI {
    /** Keeps the app id; returns true. */
    boolean registerApp(String appId);

    /** True when the package com.tencent.mm is installed. */
    boolean isWXAppInstalled();

    /** The installed WeChat's version code, or 0 when WeChat is absent. */
    int getWXAppSupportAPI();

    /** Starts WeChat with the request as extras; false when WeChat is absent or cannot be started. */
    boolean sendReq(BaseReq req);

    /**
     * Passes the request or response carried by the intent's extras to the handler; false,
     * without a callback, when the intent carries neither or, checking signatures, is not WeChat's.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}

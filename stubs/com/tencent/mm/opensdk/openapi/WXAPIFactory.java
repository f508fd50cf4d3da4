// Stand-in for the WeChat OpenSDK (WeChat's sign-in and share, which only the signed WeChat app
// answers), written for this project.
package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

/**
 * Builds an IWXAPI that reaches WeChat only through intent extras: sendReq writes the request into
 * extras for an activity in the WeChat package, and handleIntent turns extras back into typed
 * requests or responses.
 */
public final class WXAPIFactory {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private WXAPIFactory() {
    }

    /**
     * The context looks up and starts WeChat. With checkSignature, handleIntent takes only what
     * WeChat sent: an intent whose BaseReq.KEY_SENDER names WeChat, while WeChat is installed.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId, checkSignature);
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private final boolean checkSignature;
        private String appId;

        Api(Context context, String appId, boolean checkSignature) {
            this.context = context;
            this.appId = appId;
            this.checkSignature = checkSignature;
        }

        @Override
        public boolean registerApp(String appId) {
            // Only the app id is kept and true returned; the real SDK also registers the app with
            // WeChat.
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return wechatPackage() != null;
        }

        @Override
        @SuppressWarnings("deprecation")
        public int getWXAppSupportAPI() {
            PackageInfo info = wechatPackage();
            return info == null ? 0 : info.versionCode;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!isWXAppInstalled()) {
                return false;
            }
            Bundle extras = new Bundle();
            req.toBundle(extras);
            Intent intent = new Intent()
                    .setPackage(WECHAT_PACKAGE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtras(extras);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                return false;
            }
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || !extras.containsKey(BaseReq.KEY_TYPE)) {
                return false;
            }
            // This stub accepts an intent whose sender extra names WeChat while WeChat is
            // installed; the real SDK instead verifies WeChat's signing certificate.
            if (checkSignature && !(WECHAT_PACKAGE.equals(extras.getString(BaseReq.KEY_SENDER)) && isWXAppInstalled())) {
                return false;
            }
            if (extras.getBoolean(BaseResp.KEY_IS_RESP)) {
                handler.onResp(readResp(extras));
            } else {
                handler.onReq(readReq(extras));
            }
            return true;
        }

        @SuppressWarnings("deprecation")
        private PackageInfo wechatPackage() {
            try {
                return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        private static BaseResp readResp(Bundle b) {
            final int type = b.getInt(BaseReq.KEY_TYPE);
            if (type == ConstantsAPI.COMMAND_SENDAUTH) {
                return new SendAuth.Resp(b);
            }
            return new BaseResp(b) {
                @Override
                public int getType() {
                    return type;
                }
            };
        }

        private static BaseReq readReq(Bundle b) {
            final int type = b.getInt(BaseReq.KEY_TYPE);
            switch (type) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    return new SendAuth.Req(b);
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    return new SendMessageToWX.Req(b);
                case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                    return new ShowMessageFromWX.Req(b);
                default:
                    return new BaseReq(b) {
                        @Override
                        public int getType() {
                            return type;
                        }
                    };
            }
        }
    }
}

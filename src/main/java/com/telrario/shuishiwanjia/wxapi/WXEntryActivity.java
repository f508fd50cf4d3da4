/*
 * Receives callbacks from the WeChat SDK with no UI of its own. onCreate and onNewIntent pass the
 * incoming intent to the IWXAPI handler, which calls onReq for requests sent from WeChat or onResp
 * for results of requests this app made. A successful login authorization forwards the returned
 * code to the main activity's launcher as auth_complete_event, while other outcomes only show a
 * toast.
 */
package com.telrario.shuishiwanjia.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.telrario.qbankill.AppConst;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 注意：Activity包名必须是wxapi下，微信才能调用到该Activity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Set in onCreate before any intent is handled; onNewIntent uses it without a null check.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The last argument turns on signature checking: only what the WeChat client sent is
        // dispatched.
        api = WXAPIFactory.createWXAPI(this, AppConst.APP_ID, true);
        // A failure while handling the intent is only printed, so finish() below is still reached.
        try {
            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent() calls return this intent rather than the one that created
        // the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // A get-message request just closes the activity, and a show-message request first opens
        // the app. Any other type falls through to the finish() after the switch.
        switch (baseReq.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                finish();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                goToShowMsg((ShowMessageFromWX.Req) baseReq);
                finish();
                break;
            default:
                break;
        }
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i("WXEntryActivity", "*******************onResp aaa");
        // Only authorization responses are acted on; every other type goes straight to finish().
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
            Log.i("WXEntryActivity", "*******************onResp bbb");
            //获取微信传回的code
            if (authResp.errCode == BaseResp.ErrCode.ERR_OK) {
                Log.i("WXEntryActivity", "*******************onResp success");
                Toast.makeText(this, "用户同意授权", Toast.LENGTH_SHORT).show();
                // This dereferences AppConst.MAIN_ACTIVITY, so it must already hold the running
                // main activity.
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("auth_complete_event", authResp.code);
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                Log.i("WXEntryActivity", "*******************onResp errCode ERR_AUTH_DENIED");
                Toast.makeText(this, "用户拒绝授权", Toast.LENGTH_SHORT).show();
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                Log.i("WXEntryActivity", "*******************onResp errCode ERR_USER_CANCEL");
                Toast.makeText(this, "用户取消授权", Toast.LENGTH_SHORT).show();
            } else {
                Log.i("WXEntryActivity", "*******************onResp authResp fail");
                Toast.makeText(this, "用户授权失败", Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }

    private void goToShowMsg(ShowMessageFromWX.Req req) {
        // 启动应用；未安装时提示下载
        Intent intent = getPackageManager().getLaunchIntentForPackage(AppConst.APP_PACEAGE_NAME);
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, so a download hint is shown instead.
        if (intent != null) {
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), "哟，赶紧下载安装这个APP吧", Toast.LENGTH_LONG).show();
        }
    }

}

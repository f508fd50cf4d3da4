/*
 * Shows AppConst.warnStr as it is when the screen is created, so a later change is not shown. The
 * exit button finishes every activity added to AppConst, this one included, and kills the process.
 */
package com.telrario.qbankill;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 更新出错时显示 AppConst.warnStr（intent 带 errorFlg），按钮退出应用。
 */
public class VersionTipsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConst.addActivity(this);
        setContentView(R.layout.activity_version_tips);
        ((TextView) findViewById(R.id.warn_text)).setText(AppConst.warnStr);
        findViewById(R.id.exit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConst.exit();
            }
        });
    }
}

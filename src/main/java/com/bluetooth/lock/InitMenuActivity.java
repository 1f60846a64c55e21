/*
 * Authorization menu that opens one sub-screen per authorization action and shows or hides the
 * cancel entries based on stored state. Each entry starts its activity for a result with its own
 * request code. A result of 1 for codes 1001 to 1006 makes this menu set result 1 and finish too,
 * so a completed action unwinds back to the caller. onStart, which runs each time the screen
 * becomes visible, reads the stored key list, the primary-list mode and the AppConfig auth type to
 * decide which entries are visible.
 */
package com.bluetooth.lock;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.lock_vanderbilt.R;

import app.config.AppConfig;
import lib.log.Logger;

import java.util.List;

/*授权管理页面
 */
public class InitMenuActivity extends ScreenStateActivity implements View.OnClickListener {
    private TextView passwordView;
    private TextView authRemoteView;
    private TextView cancelRemoteView;
    private TextView activationView;
    private TextView cancelActivationView;
    private TextView localView;
    private TextView cancelLocalView;

    private TitleBarView titleBar;

    @Override
    public void initData() {
        super.initData();

    }

    @Override
    public void initView() {
        titleBar = TitleBarView.newInstance();
        titleBar.setTitle(this, this.getString(R.string.init_menu));
        titleBar.leftContainer.setOnClickListener(this);

        passwordView = findViewById(R.id.tv_setting_user_password);
        passwordView.setOnClickListener(this);

        authRemoteView = findViewById(R.id.tv_auth_remote);
        authRemoteView.setOnClickListener(this);

        cancelRemoteView = findViewById(R.id.tv_auth_cancel_remote);
        cancelRemoteView.setOnClickListener(this);

        activationView = findViewById(R.id.tv_auth_activation);
        activationView.setOnClickListener(this);

        cancelActivationView = findViewById(R.id.tv_auth_cancel_activation);
        cancelActivationView.setOnClickListener(this);

        localView = findViewById(R.id.tv_auth_local);
        localView.setOnClickListener(this);

        cancelLocalView = findViewById(R.id.tv_auth_cancel_local);
        cancelLocalView.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three branches act the same; code 1000 from the password screen is not handled, so
        // returning from it leaves the menu open whatever the result.
        if (requestCode == 1001 || requestCode == 1002) {
            if (resultCode == 1) {
                setResult(1);
                finish();
            }
        } else if (requestCode == 1003 || requestCode == 1004) {
            if (resultCode == 1) {
                setResult(1);
                finish();
            }
        } else if (requestCode == 1005 || requestCode == 1006) {
            if (resultCode == 1) {
                this.setResult(1);
                this.finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_back) {
            // Back reports RESULT_OK (-1), which differs from the value 1 used to signal a
            // completed authorization action.
            setResult(RESULT_OK);
            finish();
        } else if (id == R.id.tv_setting_user_password) {
            Intent intent = new Intent(this, BasicAuthPasswordActivity.class);
            startActivityForResult(intent, 1000);
            Logger.log("进入远程授权界面");
        } else if (id == R.id.tv_auth_remote) {
            Intent intent = new Intent(this, RemoteAuthActivity.class);
            startActivityForResult(intent, 1003);
            Logger.log("进入远程授权界面");
        } else if (id == R.id.tv_auth_cancel_remote) {
            Intent intent = new Intent(this, CancleRemoteActivity.class);
            startActivityForResult(intent, 1004);
            Logger.log("进入注销远程授权界面");
        } else if (id == R.id.tv_auth_activation) {
            Intent intent = new Intent(this, ActivationCodeActivity.class);
            startActivityForResult(intent, 1005);
            Logger.log("进入激活授权界面");
        } else if (id == R.id.tv_auth_cancel_activation) {
            Intent intent = new Intent(this, ActivationCanclActivity.class);
            startActivityForResult(intent, 1006);
            Logger.log("进入注销激活授权界面");
        } else if (id == R.id.tv_auth_local) {
            // Local init and cancel use 1001 and 1002; InitBTActivity returns 1 after its success
            // dialog is closed.
            Intent intent = new Intent(this, InitBTActivity.class);
            startActivityForResult(intent, 1001);
        } else if (id == R.id.tv_auth_cancel_local) {
            Intent intent = new Intent(this, CancleLocalActivity.class);
            startActivityForResult(intent, 1002);
        }

    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_init_menu;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        titleBar.release();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only whether the list is null is checked; its elements are not read.
        List keys = BleUtil.getStoredKeyList();
        // With no stored keys or in primary-list mode, all three cancel entries are hidden and the
        // auth type is not consulted.
        if (keys == null || BleUtil.isPrimaryListMode()) {
            cancelActivationView.setVisibility(View.GONE);
            cancelRemoteView.setVisibility(View.GONE);
            cancelLocalView.setVisibility(View.GONE);
            return;
        }
        if (keys == null) {
            return;
        }
        // Auth type "0" shows the remote and local cancel entries and hides activation cancel; "1"
        // hides the activation entry itself and shows only activation cancel. Any other value
        // leaves visibility as the layout or an earlier onStart set it, and views set to GONE are
        // never made visible again here.
        if ("0".equals(AppConfig.getAuthType())) {
            cancelActivationView.setVisibility(View.GONE);
            cancelRemoteView.setVisibility(View.VISIBLE);
            cancelLocalView.setVisibility(View.VISIBLE);
        } else if ("1".equals(AppConfig.getAuthType())) {
            activationView.setVisibility(View.GONE);
            cancelActivationView.setVisibility(View.VISIBLE);
            cancelRemoteView.setVisibility(View.GONE);
            cancelLocalView.setVisibility(View.GONE);
        }
    }
}

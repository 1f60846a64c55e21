/*
 * Shows a failed punch with the error text from the ERR_MSG intent extra. The screen closes after
 * 2000 ms via a Timer or on a back click, and onDestroy cancels the timer and releases the title
 * bar.
 */
package com.bluetooth.lock;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.base.customView.TitleBarView;
import com.bluetooth.lock_vanderbilt.R;

import java.util.Timer;
import java.util.TimerTask;

/*打卡失败界面
 */

public class PunchCardFailActivity extends BaseActivity {
    private TextView contentText;
    private TitleBarView titleBar;

    private Timer closeTimer;
    @Override
    public int getLayoutId() {
        return R.layout.activity_punch_card_fail;
    }

    @Override
    public void initData() {
        closeTimer = new Timer();
        // The TimerTask runs on the Timer's own background thread; cancelling inside it ends that
        // thread after this single run.
        closeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                    if (closeTimer != null)
                            closeTimer.cancel();
                    finish();
            }
        }, 2000);
    }

    @Override
    public void initView() {
        // 设置标题
        titleBar = TitleBarView.newInstance();
        titleBar.setTitle(this, this.getString(R.string.punch_fail));
        titleBar.leftContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        contentText = findViewById(R.id.content_text);
        Intent intent = getIntent();
        // A missing extra yields null, which TextView displays as empty text.
        String errorMessage = intent.getStringExtra("ERR_MSG");
        contentText.setText(errorMessage);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        titleBar.release();
        if (null != closeTimer)
            closeTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}

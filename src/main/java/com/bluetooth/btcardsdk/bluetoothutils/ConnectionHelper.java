package com.bluetooth.btcardsdk.bluetoothutils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.prefs.PrefKeys;

public class ConnectionHelper {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private String authSuccessMsg;
    private String cancelFailMsg;
    private String cancelSuccessMsg;
    private boolean enabled;
    private String mismatchMsg;
    private String noCompilerMsg;
    private String noResponseMsg;
    private String notInitMsg;
    private String punchSuccessMsg;
    private String swipeFailMsg;

    /**
     * The literal texts last only until the NotificationConfig values replace them below. The
     * texts are copied once, so later NotificationConfig changes do not reach this instance.
     */
    public ConnectionHelper(Context context) {
        punchSuccessMsg        = "打卡成功!";
        swipeFailMsg           = "刷卡失败!";
        authSuccessMsg         = "授权成功!";
        mismatchMsg            = "数据不匹配，请联系管理员!";
        noResponseMsg          = "无响应，请联系管理员!";
        cancelSuccessMsg       = "注销成功!";
        cancelFailMsg          = "注销失败";
        noCompilerMsg          = "没发现编译器!";
        notInitMsg             = "还没初始化!";
        enabled                = false;
        notificationManager    = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationConfig config = NotificationConfig.getInstance();

        // From Android O a notification must name a channel. PrefKeys.runNormalBaseKey is used as
        // that channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, PrefKeys.runNormalBaseKey);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.k(config.getStatus());
        builder.f(config.getInfo());
        builder.d(false);
        builder.j(true);
        // The notify flag is read only once, here. It defaults to true when it was never stored.
        setEnabled(Prefs.getBoolean2(PrefKeys.notifyKey, true));

        punchSuccessMsg        = config.getPunchSuccessMsg();
        authSuccessMsg         = config.getAuthSuccessMsg();
        mismatchMsg            = config.getMismatchMsg();
        noResponseMsg          = config.getNoResponseMsg();
        cancelSuccessMsg       = config.getCancelSuccessMsg();
        cancelFailMsg          = config.getCancelFailMsg();
        noCompilerMsg          = config.getNoCompilerMsg();
        config.getForbiddenMsg();
        config.getForbiddenRangeMsg();
        notInitMsg             = config.getNotInitMsg();
        swipeFailMsg           = config.getSwipeFailMsg();
    }

    /**
     * Every notify method posts with id 1, so each message replaces the previous one instead of
     * stacking. Each also resets d, h and j on the shared builder, overriding the values set in
     * the constructor.
     */
    public void notifyNoCompiler() {
        if (enabled) {
            builder.e(noCompilerMsg);
            builder.d(true);
            builder.h(1);
            builder.j(false);
            notificationManager.notify(1, builder.a());
        }
    }

    /**
     * Only 64 selects the no-response text. Every other value shows the mismatch text.
     */
    public void notifyError(int errorType) {
        if (enabled) {
            if (errorType == 64) {
                builder.e(noResponseMsg);
            } else {
                builder.e(mismatchMsg);
            }
            builder.d(true);
            builder.h(1);
            builder.j(false);
            notificationManager.notify(1, builder.a());
        }
    }

    public void notifyAuthorized() {
        if (enabled) {
            builder.e(authSuccessMsg);
            builder.d(true);
            builder.h(1);
            builder.j(false);
            notificationManager.notify(1, builder.a());
        }
    }

    public void notifySwipeFailed() {
        if (enabled) {
            builder.e(swipeFailMsg);
            builder.d(true);
            builder.h(1);
            builder.j(false);
            notificationManager.notify(1, builder.a());
        }
    }

    public void notifyPunchSuccess() {
        if (enabled) {
            BluetoothCardManager connection = BluetoothCardManager.getInstance();
            // A null device id appears as "null" in front of the message.
            String deviceId = connection.getDeviceId();
            String message = deviceId + " " + punchSuccessMsg;
            builder.e(message);
            builder.d(true);
            builder.h(1);
            builder.j(false);
            notificationManager.notify(1, builder.a());
        }
    }

    /**
     * This affects only later notify calls. A notification already shown stays.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void notifyNotInitialized() {
        if (enabled) {
            builder.e(notInitMsg);
            builder.d(true);
            builder.h(1);
            builder.j(false);
            notificationManager.notify(1, builder.a());
        }
    }

    public void notifyCancelFailed() {
        if (enabled) {
            builder.e(cancelFailMsg);
            builder.d(true);
            builder.h(1);
            builder.j(false);
            notificationManager.notify(1, builder.a());
        }
    }

    public void notifyCancelSuccess() {
        if (enabled) {
            builder.e(cancelSuccessMsg);
            builder.d(true);
            builder.h(1);
            builder.j(false);
            notificationManager.notify(1, builder.a());
        }
    }
}

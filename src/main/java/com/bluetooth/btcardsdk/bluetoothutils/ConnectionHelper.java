/*
 * Posts short status notifications about card operations. The constructor seeds the message fields
 * with built-in texts, then replaces them with the texts, icon and title held by the
 * NotificationConfig singleton. That config must therefore be filled in before a helper is built,
 * and later changes to it do not reach an existing helper. Every notify method shares one builder,
 * and the enabled flag, loaded from the stored notify preference, gates all of them.
 */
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
    /**
     * Checked by each notify method. It is set from preferences in the constructor and afterwards
     * only by setEnabled.
     */
    private boolean enabled;
    private String mismatchMsg;
    private String noCompilerMsg;
    private String noResponseMsg;
    private String notInitMsg;
    private String punchSuccessMsg;
    private String swipeFailMsg;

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

        // From Android O a notification needs a channel, so the builder gets
        // PrefKeys.runNormalBaseKey as its channel id. Older versions use the constructor without
        // a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, PrefKeys.runNormalBaseKey);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        // The small icon is the resource id held as NotificationConfig status, which stays -1
        // unless setStatus ran first.
        builder.setSmallIcon(config.getStatus());
        builder.setContentTitle(config.getInfo());
        builder.setAutoCancel(false);
        // The notification starts as ongoing and not auto-cancelled. Every notify method turns
        // both off before posting.
        builder.setOngoing(true);
        // Reads the notify preference, defaulting to true when the key is absent. Prefs.appContext
        // must already be set, or this call throws.
        setEnabled(Prefs.getBoolean2(PrefKeys.notifyKey, true));

        // Overwrites the built-in texts assigned above with the current config values. These are
        // the same defaults unless a setter changed them.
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
     * stacking. Each also resets auto-cancel, defaults and ongoing on the shared builder,
     * overriding the values set in the constructor.
     */
    public void notifyNoCompiler() {
        if (enabled) {
            builder.setContentText(noCompilerMsg);
            builder.setAutoCancel(true);
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            builder.setOngoing(false);
            notificationManager.notify(1, builder.build());
        }
    }

    /**
     * An errorType of 64 selects the no-response text. Any other value, including 0, shows the
     * mismatch text.
     */
    public void notifyError(int errorType) {
        if (enabled) {
            if (errorType == 64) {
                builder.setContentText(noResponseMsg);
            } else {
                builder.setContentText(mismatchMsg);
            }
            builder.setAutoCancel(true);
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            builder.setOngoing(false);
            notificationManager.notify(1, builder.build());
        }
    }

    public void notifyAuthorized() {
        if (enabled) {
            builder.setContentText(authSuccessMsg);
            builder.setAutoCancel(true);
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            builder.setOngoing(false);
            notificationManager.notify(1, builder.build());
        }
    }

    public void notifySwipeFailed() {
        if (enabled) {
            builder.setContentText(swipeFailMsg);
            builder.setAutoCancel(true);
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            builder.setOngoing(false);
            notificationManager.notify(1, builder.build());
        }
    }

    public void notifyPunchSuccess() {
        if (enabled) {
            // The shown text is the device id from the BluetoothCardManager singleton, then a
            // space, then the success message.
            String deviceId = BluetoothCardManager.getInstance().getDeviceId();
            builder.setContentText(deviceId + " " + punchSuccessMsg);
            builder.setAutoCancel(true);
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            builder.setOngoing(false);
            notificationManager.notify(1, builder.build());
        }
    }

    /**
     * Only the flag changes, so a notification already posted stays visible.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void notifyNotInitialized() {
        if (enabled) {
            builder.setContentText(notInitMsg);
            builder.setAutoCancel(true);
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            builder.setOngoing(false);
            notificationManager.notify(1, builder.build());
        }
    }

    public void notifyCancelFailed() {
        if (enabled) {
            builder.setContentText(cancelFailMsg);
            builder.setAutoCancel(true);
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            builder.setOngoing(false);
            notificationManager.notify(1, builder.build());
        }
    }

    public void notifyCancelSuccess() {
        if (enabled) {
            builder.setContentText(cancelSuccessMsg);
            builder.setAutoCancel(true);
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            builder.setOngoing(false);
            notificationManager.notify(1, builder.build());
        }
    }
}

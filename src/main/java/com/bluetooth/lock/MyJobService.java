/*
 * When a scheduled job fires, this service may bring BluetoothMainActivity to the front.
 * onStartJob only hands the JobParameters to a Handler created with the service and returns true.
 * The handler reports the job finished with a reschedule request. It then starts the main activity
 * in a new task only when the run-in-background preference is on, the screen is off and the app
 * process is not in the foreground. onStopJob drops any pending message and declines rescheduling.
 */
package com.bluetooth.lock;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.bluetooth.btcardsdk.bluetoothutils.Prefs;

import app.prefs.PrefKeys;
import app.ble.util.LogUtil;

import java.util.List;

public class MyJobService extends JobService {

    private Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            JobParameters param = (JobParameters) msg.obj;
            // jobFinished with true asks JobScheduler to reschedule the job; it runs before the
            // checks, so the job counts as finished whatever happens below.
            MyJobService.this.jobFinished(param, true);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();
            boolean runBack = Prefs.getBoolean2(PrefKeys.runKey, false);
            LogUtil.logError("MyJobService", "runBack:" + runBack + " isScreenOn:" + isScreenOn + " isAppOnForeground:" + isAppOnForeground());
            // All three conditions must hold, e.g. runBack true, screen off and app in the
            // background launches the activity, while a lit screen alone prevents it.
            if (runBack && !isAppOnForeground() && !isScreenOn) {
                Intent intent = new Intent(getApplicationContext(), BluetoothMainActivity.class);
                // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                LogUtil.logError("MyJobService", "MyJobService");
            }
            return true;
        }
    });

    /**
     * 判断当前app是否在前台
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null; that case counts as not in the foreground.
        if (appProcesses == null) {
            return false;
        }
        // Only this app's own process counts, and only at IMPORTANCE_FOREGROUND; lower importance
        // levels such as visible return false.
        for (RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo
                    .IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * 当系统接收到一个调度任务的时候就会回调这个方法
     * 这里是在主线程中
     * 我们应该在这里编写我们的需要调度的代码
     * <p>
     * 但是这里同样不是子线程
     *
     * @param jobParameters
     * @return 返回true说明当前任务在执行中（未完成），然后我们执行完任务后需要手动调用jobFinished()方法，
     * 返回false说明当前任务执行完成，不需要我们手动的调用jobFinished().
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Message message = Message.obtain();
        message.obj = jobParameters;
        messageHandler.sendMessage(message);
        // Returning true keeps the job open until jobFinished is called from the handler.
        return true;
    }

    /**
     * 如果系统在我们任务没有完成的时候就把它结束了,就会回调这个方法
     * <p>
     * 这个时候设备不满足我设定的条件，就会回调这个方法
     *
     * @param jobParameters
     * @return true 代表我们认为我们的这个任务还没有执行完就被中断了，那么系统会帮我调用一次OnStartJob()方法重新
     * 进行这个任务 ，false 表示不重新执行任务了
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Removes a message that has not yet been handled, so a stopped job does not launch the
        // activity later; false means no reschedule is requested.
        messageHandler.removeCallbacksAndMessages(null);
        return false;
    }

}

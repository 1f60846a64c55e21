/*
 * Runs the card-reader screen: initData starts and binds BluetoothLeService, and
 * onServiceConnected registers a ScanController and a cached ValueListener whose callbacks redraw
 * the central button, the ripple, the progress bar, the mode labels and the multi-reader layouts.
 * bluetoothService2 is null until the binding arrives and again after it is lost, so most service
 * work here checks it first. Scan results pass a one-second throttle and the static
 * PrefKeys.resultShown latch before they are drawn, and powerState keeps power-saving redraws from
 * repeating. A cloud credential check runs on a pool thread 5 s after initData and on each
 * screen-on broadcast; a rejecting reply clears the stored authorization and resets the UI.
 * onDestroy unregisters the receiver, cancels jobs, unbinds and stops the service.
 */
package com.bluetooth.lock;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.customView.CircleProgressBar;
import com.base.customView.RippleBackground;
import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothLeService;
import com.bluetooth.btcardsdk.bluetoothutils.CardReader;
import com.bluetooth.btcardsdk.bluetoothutils.NotificationConfig;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.ApiConstants;
import com.bluetooth.utils.HttpClient;
import com.bluetooth.utils.PopupHelper;

import app.util.PackageUtils;
import app.util.ToastUtils;
import app.model.CardRecord;
import app.model.ConnectionState;
import app.model.ConnectOptions;
import app.model.SignalTracker;
import app.callback.ScanController;
import app.callback.StatusListener;
import app.callback.ValueListener;
import app.prefs.PrefKeys;
import app.ble.util.LogUtil;
import app.ble.util.ThreadPoolManager;
import app.config.AppConfig;

import com.tbruyelle.rxpermissions3.RxPermissions;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;

import java.text.ParseException;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * 开刷界面
 *
 */
public class BluetoothMainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 中间部分的button
     */
    private SectorProgressView centerProgressView;
    /**
     * 中间部分的上边的textview1
     */
    private TextView descriptionText1;
    /**
     * 中间部分的上边的textview2
     */
    private TextView descriptionText2;
    /**
     * 扇形进度条
     */
    private CircleProgressBar circleProgressBar;
    /**
     * 防回传
     */
    private TextView antipassbackText;
    /**
     * 限值提示信息
     */
    TextView multiNoticeText;
    /**
     * 多功能读卡器选择的布局Layout
     */
    LinearLayout multiReader1Layout;
    /**
     * Layouts 1 and 2 are always shown or hidden as a pair, while updateMultiReaders shows layout
     * 3 only when address3 is non-empty.
     */
    LinearLayout multiReader2Layout;
    LinearLayout multiReader3Layout;
    /**
     * 多功能读卡器选择的布局Text
     */
    TextView multiReader1Text;
    /**
     * These labels hold reader names with the "BR#" prefix removed by stripReaderPrefix, and an
     * empty string when a name lacks the prefix.
     */
    TextView multiReader2Text;
    TextView multiReader3Text;
    /**
     * 多功能读卡器选择的布局Address
     */
    String multiReader1Address;
    /**
     * Written by updateMultiReaders and read by onClick, so a click on a layout whose address was
     * never recorded or is empty does nothing.
     */
    String multiReader2Address;
    String multiReader3Address;
    /**
     * Assigned only in startBackgroundJobs on API 21 and up, so onDestroy tests it for null before
     * cancelling all jobs.
     */
    private JobScheduler jobScheduler;
    /**
     * 背景水波动画
     */
    private RippleBackground rippleBackground;
    /**
     * 蓝牙服务类
     */
    public BluetoothLeService bluetoothService2;
    /**
     * 即走
     */
    private TextView showToGoText;
    /**
     * 免提
     */
    private TextView handFreeText;
    /**
     * 摇一摇
     */
    private TextView shakeToGoText;
    /**
     * Obtained at the end of initView and then enabled in onResume and disabled in onPause, so
     * those two calls rely on initView having run first.
     */
    private CardReader orientationListener;
    /**
     * 刷卡结果回调
     */
    private StatusListener punchCallback;
    /**
     * 值监听回调
     */
    private ValueListener readerCallback = null;
    /**
     * 本地存储的钥匙列表
     */
    List storedKeys = null;
    /**
     * 上次的编码
     */
    private String lastSelectedKey = "";
    /**
     * 上次设备的地址（最后显示的设备地址）
     */
    private String lastDeviceAddress = "";
    /**
     * 默认图片资源
     */
    private int defaultImageRes = R.mipmap.shouji_23;
    /**
     * 最后显示的deviceId
     */
    private String lastDeviceId;
    /**
     * 进度条的最后更新时间
     */
    private long lastPercentUpdateTime = 0;
    /**
     * 进度条的当前更新时间
     */
    private long currentPercentTime = 0;
    /**
     * 刷卡时两次刷卡的距离时间（用于两次刷卡的时间开始时间）
     */
    private long lastScanTime = 0;
    /**
     * 刷卡时两次刷卡的距离时间（用于两次刷卡的时间结束时间）
     */
    private long currentScanTime = 0;
    /**
     * 电源状态：
     * 0(最开始默认状态)、1(省电开)、2(省电关)
     */
    private int powerState = 0;
    /**
     * 进入设置页面前的服务状态
     */
    private boolean previousServiceState = false;
    /**
     * handler
     */
    private Handler handler = new Handler();

    /**
     * 开启刷卡
     */
    private void startReader() {
        //获取刷卡结果回调
        StatusListener listener = getPunchCallback();
        //设置连接监听回调（给蓝牙服务）
        bluetoothService2.setConnectionListener(listener);
        // Polling starts only when the service reports ready; otherwise just the listener is set,
        // and a later call from onStart or from the OK result for request code 1 starts it.
        if(bluetoothService2.isServiceReady())
        {
            bluetoothService2.startPolling();
        }
    }

    /**
     * 配置通知提示文字和图标
     */
    private void configureNotifications() {
        // Fills the shared NotificationConfig singleton with the launcher icon and localized
        // message strings; initView calls this first, so the texts are set before initData starts
        // the service.
        NotificationConfig notificationConfig = NotificationConfig.getInstance();
        notificationConfig.setStatus(R.mipmap.ic_launcher);
        notificationConfig.setInfo(getString(R.string.app_name));
        notificationConfig.setPunchSuccessMsg(getString(R.string.card_success));
        notificationConfig.setAuthSuccessMsg(getString(R.string.init_success));
        notificationConfig.setMismatchMsg(getString(R.string.init_fail));
        notificationConfig.setNoResponseMsg(getString(R.string.init_noEcho));
        notificationConfig.setCancelSuccessMsg(getString(R.string.uninit_success));
        notificationConfig.setCancelFailMsg(getString(R.string.uninit_fail));
        notificationConfig.setNoCompilerMsg(getString(R.string.bt_smart_not_find));
        notificationConfig.setForbiddenMsg(getString(R.string.bt_read_not_find));
        notificationConfig.setForbiddenRangeMsg(getString(R.string.has_punch_card));
        notificationConfig.setNotInitMsg(getString(R.string.un_init));
        // Only the swipe-fail message gets an exclamation mark appended to its resource string.
        notificationConfig.setSwipeFailMsg(getString(R.string.punch_fail) + "!");
    }

    /**
     * 服务连接的回调
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * 延迟启动读卡器
         */
        private void startReaderDelayed() {
            // Wraps startReader so it can be posted by method reference; the Handler is created on
            // the main thread in onServiceConnected, so it runs there 200 ms after the binding.
            startReader();
        }
        /**
         * 绑定服务时调用：
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            //1、获取bluetoothService2服务
            bluetoothService2 = ((BluetoothLeService.LocalBinder)service).getService();
            //2、把bluetoothService2服务设置到app中
            BluetoothAplication.getInstance().setBluetoothService(bluetoothService2);
            //3、把bluetoothService2服务设置到全局的蓝牙管理器中
            BluetoothCardManager.getInstance().setBleService(bluetoothService2);
            //4、设置允许扫描
            bluetoothService2.setScanAllowed(true);
            // Jobs are scheduled on every connection, before the Bluetooth support test, so they
            // are set up even when initBluetooth later returns false.
            startBackgroundJobs();
            //5、设置接口回调：回调到BluetoothMainActivity，用来更新UI用的
            bluetoothService2.setDataListener(new ScanController() {
                /**
                 * 返回读卡器值回调
                 */
                @Override
                public ValueListener getCallback() {
                    // Hands out the single ValueListener cached in readerCallback, creating it on
                    // the first call, so this path and setDeviceListener share one object.
                    return createCallbackHandler();
                }

                /**
                 * 省电状态变化
                 */
                @Override
                public void onTimeoutChanged(boolean wake) {
                    // defaultImageRes is only ever assigned shouji_23 in this class, at its
                    // declaration and in showCardResult, so this condition holds whenever the
                    // callback fires.
                    if (defaultImageRes == R.mipmap.shouji_23) {
                        // runOnUiThread runs the change at once when already on the UI thread and
                        // otherwise posts it to the UI thread's queue.
                        runOnUiThread(() -> onPowerChanged(wake));
                    }
                    // Clearing the latch lets the next onDeviceInfo callback redraw a result.
                    PrefKeys.resultShown = false;
                }

                /**
                 * 停止时清除界面
                 */
                @Override
                public void onNoDeviceFound() {
                    if (defaultImageRes == R.mipmap.shouji_23) {
                        runOnUiThread(this::onClearUi);
                    }
                    // Clearing the latch after an empty scan lets the next accepted onDeviceInfo
                    // draw its device at once instead of waiting for a mode change.
                    PrefKeys.resultShown = false;
                }

                /**
                 * 根据省电状态更新界面
                 */
                private void onPowerChanged(boolean wake) {
                    // wake true is the power-saving side: the ripple stops and the button shows
                    // the power_saved text; wake false restarts the ripple and shows the search
                    // text.
                    if (wake) {
                        if (rippleBackground != null && rippleBackground.isRippling()) {
                            //停止显示水波纹的动态
                            rippleBackground.stopRippleAnimation();
                        }

                        // powerState makes this block one-shot: it runs only on entry to state 1
                        // from 0 or 2, so a second wake=true callback in a row skips the clearing
                        // and image setup.
                        if (powerState == 0 || powerState == 2) {
                            try {
                                descriptionText1.setText("");
                                descriptionText2.setText("");
                                multiNoticeText.setText("");

                                centerProgressView.setIsPowerCircleImage(true);

                                centerProgressView.setPercent(0);
                                centerProgressView.setEnabled(false);
                                circleProgressBar.setProgress(0, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            powerState = 1;
                            if (centerProgressView != null)
                            {
                                //设置默认背景图片、按下的背景图片、省电提示
                                centerProgressView.setImageConfig(R.mipmap.btn1, R.mipmap.btn2, true, getResources().getString(R.string.power_saved));
                            }
                            // Layout 1 is visible whenever any of the three is, because
                            // updateMultiReaders shows 1 and 2 whenever it shows 3, so its
                            // visibility stands for the whole group.
                            if(multiReader1Layout.getVisibility()!= View.INVISIBLE)
                            {
                                multiReader1Layout.setVisibility(View.INVISIBLE);
                                multiReader2Layout.setVisibility(View.INVISIBLE);
                                multiReader3Layout.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        //启动显示水波纹的动态
                        if (rippleBackground != null && !rippleBackground.isRippling()) {
                            rippleBackground.startRippleAnimation();
                        }
                        // The mirror guard for state 2: entered once from 0 or 1, it sets the
                        // search text but leaves the description lines as they are.
                        if (powerState == 0 || powerState == 1) {
                            powerState = 2;
                            if (centerProgressView != null)
                            {
                                centerProgressView.setImageConfig(R.mipmap.btn1, R.mipmap.btn2, true, getResources().getString(R.string.search));
                            }
                        }
                    }
                    //隐藏进度条和即走、免提、摇一摇
                    hideReaderViews();
                }

                /**
                 * 清除数据信息
                 */
                private void onClearUi() {
                    try {
                        // Returning powerState to 0 lets the next onTimeoutChanged pass either
                        // guard in onPowerChanged, whichever wake value it brings.
                        powerState=0;
                        descriptionText1.setText("");
                        descriptionText2.setText("");
                        multiNoticeText.setText("");
                        circleProgressBar.setProgress(0, 0);//无进度条
                        centerProgressView.setPercent(0);
                        centerProgressView.setEnabled(false);
                        //展示扫描默认图标
                        centerProgressView.setImageConfig(R.mipmap.btn1, R.mipmap.btn2, true, getResources().getString(R.string.search));
                        hideReaderViews();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                /**
                 * 更新多功能读卡器的选择布局
                 */
                private void onMultiReaderChanged(boolean enabled) {
                    updateMultiReaders(enabled);
                }

                /**
                 * 隐藏读卡器信息并重置状态
                 */
                private void onReset() {
                    // Used when the latch is set and a scan brings neither a mode key nor a
                    // deviceId: the reader views go and the latch is cleared, so the next accepted
                    // device is drawn.
                    hideReaderViews();
                    PrefKeys.resultShown = false;
                }

                /**
                 * 扫描到设备时回调，每秒最多更新一次界面
                 */
                @Override
                public void onDeviceInfo(String deviceId, String address, ConnectionState connectionState, boolean selected, int threshold, int status, double limit, int limitVal) {
                    // While rippleBackground is null, as before initView has assigned it, the
                    // whole callback is ignored, including the latch and throttle updates.
                    if (rippleBackground == null)
                    {
                        return;
                    }

                    if (descriptionText1 != null) {
                        // Results are ignored once the scan has timed out. onMultipleNearby applies the
                        // same gate.
                        if(bluetoothService2.isScanTimedOut())
                            return;

                        // The mode key is empty unless a mode flag is set. If directConnect and
                        // shakeToOpen are both set, directConnect wins and gives codeTwo.
                        String key = "";
                        if (connectionState != null && connectionState.directConnect) {
                            key = PrefKeys.codeTwo;
                        } else if (connectionState != null && connectionState.shakeToOpen) {
                            key = PrefKeys.codeOne;
                        }

                        // A switch between two non-empty keys, e.g. codeOne then codeTwo, clears
                        // the latch; a switch to or from an empty key does not. This runs before
                        // the throttle, so a throttled call can still clear the latch for the next
                        // accepted one.
                        if (!lastSelectedKey.equals("") && !key.equals("") && !key.equals(lastSelectedKey)) {
                            PrefKeys.resultShown = false;
                        }

                        // Throttle example: after a call accepted at time t, a call at t+400 ms
                        // returns here without touching the latch or lastSelectedKey, and a call
                        // at t+1100 ms passes and moves lastScanTime to t+1100.
                        currentScanTime = System.currentTimeMillis();
                        //两次回调间隔小于1秒则不更新
                        if ((currentScanTime - lastScanTime) < 1000) {
                            return;
                        } else {
                            lastScanTime = currentScanTime;
                        }

                        // resultShown works as a latch here. While it is false, the next accepted call
                        // records the device and shows its result. While it is true, results are
                        // not redrawn, and the view is reset only when both key and deviceId are
                        // empty.
                        if (!PrefKeys.resultShown) {
                            // lastDeviceId and lastDeviceAddress are written only here, so the
                            // center-button click targets the device of the last drawn result, not
                            // the latest scan.
                            lastDeviceId = deviceId;
                            lastDeviceAddress = address;
                            // The callback's values are captured in the lambda and drawn by
                            // showCardResult on the UI thread.
                            runOnUiThread(() -> showCardResult(status, connectionState,deviceId, limitVal, limit, threshold, selected));
                        } else {
                            // With the latch set, only an empty key together with an empty
                            // deviceId triggers a reset, posted through descriptionText1 to the UI
                            // thread.
                            if(key.equals("")&&deviceId.equals(""))
                            {
                                descriptionText1.post(() -> onReset());
                            }
                        }

                        // The latch is set after every call that passes the one-second throttle,
                        // whichever branch ran. A shown result stays until onTimeoutChanged, onNoDeviceFound,
                        // onReset, initData or a key change clears resultShown.
                        PrefKeys.resultShown = true;
                        // Stored only for calls that passed the throttle, so the key comparison
                        // above always looks at the last accepted mode, which may be empty.
                        lastSelectedKey = key;
                    }
                }

                /**
                 * 显示扫描到的设备信息
                 */
                private void showCardResult(int status, ConnectionState connectionState, String deviceId,int limitVal, double limit, int threshold, boolean selected) {
                    if (rippleBackground == null)
                    {
                        return;
                    }
                    // Drawing a result returns powerState to 0, so the next onTimeoutChanged of
                    // either wake value runs its guarded block.
                    powerState = 0;
                    centerProgressView.setIsPowerCircleImage(true);
                    centerProgressView.setImageResource(R.mipmap.shouji_23);
                    centerProgressView.setEnabled(true);
                    defaultImageRes = R.mipmap.shouji_23;

                    if (rippleBackground != null) {
                        //启动显示水波纹的动态
                        if (!rippleBackground.isRippling()) {
                            rippleBackground.startRippleAnimation();
                        }
                    }

                    //当状态为0,且拥有卡或有打卡记录
                    if (status == 0 && connectionState != null && (connectionState.showToGoUsed || connectionState.directUsed)) {
                        descriptionText2.setText(getString(R.string.has_punch_card));
                    } else {
                        descriptionText2.setText("");
                    }

                    // Example: deviceId "R1" shows "R1" and a space followed by the search_success
                    // string.
                    descriptionText1.setText(String.format("%s %s", deviceId, getString(R.string.search_success)));
                    //限值提示
                    if (limitVal == 0) {
                        multiNoticeText.setVisibility(View.VISIBLE);
                        multiNoticeText.setText(String.format("%s %s", limit, getString(R.string.limit_value)));
                    } else {
                        multiNoticeText.setVisibility(View.INVISIBLE);
                    }

                    // The progress bar and antipassback text are shown as a pair, keyed on the
                    // bar's visibility; hideReaderViews hides both together.
                    if (circleProgressBar.getVisibility() == View.INVISIBLE) {
                        circleProgressBar.setVisibility(View.VISIBLE);
                        antipassbackText.setVisibility(View.VISIBLE);
                    }

                    // The arc is driven by threshold, with status passed along for the bar to
                    // draw.
                    circleProgressBar.setProgress(threshold, status);

                    //显示即走、免提、摇一摇
                    updateReaderViews(connectionState, selected);
                }

                /**
                 * 多功能读卡器的显示状态回调
                 */
                @Override
                public void onMultipleNearby(boolean enabled) {
                    if (rippleBackground == null)
                    {
                        return;
                    }
                    // Same timed-out gate as onDeviceInfo, but multi-reader updates have no
                    // throttle or latch of their own.
                    if(bluetoothService2.isScanTimedOut())
                        return;
                    if (descriptionText1 != null) {
                        // Posted through descriptionText1 so updateMultiReaders runs on the UI
                        // thread.
                        descriptionText1.post(() -> onMultiReaderChanged(enabled));
                    }
                }
            });

            //6、初始化蓝牙
            boolean isSupported = bluetoothService2.initBluetooth();
            // When Bluetooth is not supported, a toast is shown and neither the reader nor the
            // value listener is started; the data listener and jobs set above stay in place.
            if (!isSupported) {
                ToastUtils.show(BluetoothMainActivity.this,getResources().getString(R.string.un_support));
                return;
            }

            //7、蓝牙已开启时启动读卡
            if (bluetoothService2 != null && bluetoothService2.isBluetoothEnabled()) {
                //200毫秒后在主线程启动读卡器
                new Handler().postDelayed(this::startReaderDelayed, 200);
                //8、创建读卡器值回调
                readerCallback = createCallbackHandler();
                // The device listener gets the same cached ValueListener that getCallback returns.
                bluetoothService2.setDeviceListener(readerCallback);
            }
        }

        /**
         * 清除蓝牙服务监听接口和服务类对象
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the data listener and drops this activity's reference; afterwards the null
            // checks on bluetoothService2 elsewhere skip their service work.
            bluetoothService2.setDataListener(null);
            bluetoothService2 = null;
        }
    };

    /**
     * 校验开关门权限
     */
    private void checkAuthorization() {
        //判断本地是否存在密钥
        storedKeys = BleUtil.getStoredKeyList();
        //storedKeys为无可用密钥
        if (storedKeys == null && !BleUtil.isPrimaryListMode()) {
            // Reached only when no key list is stored and primary list mode is off;
            // checkCredential also calls this through runOnUiThread after clearing the local
            // authorization.
            showPromptOnUiThread(getString(R.string.auth_check_deactivated),getString(R.string.ok));
            //隐藏显示卡片的UI
            hideReaderViews();
            //设置没有权限的界面UI
            centerProgressView.setPercent(0);
            centerProgressView.setEnabled(false);
            centerProgressView.setImageConfig(R.mipmap.btn1, R.mipmap.btn2, false, "");
            descriptionText1.setText(getString(R.string.un_init));
            descriptionText2.setText("");
            multiNoticeText.setText("");
            if (rippleBackground != null) {
                //停止显示水波纹的动态
                if (rippleBackground.isRippling())
                {
                    rippleBackground.stopRippleAnimation();
                }
            }
        }
    }

    /**
     * 向服务器校验云授权，失效时清除本地授权数据
     */
    private void checkCredential() {
        // Runs on a ThreadPoolManager thread through runCredentialCheckInBackground, since
        // postForString returns the reply synchronously.
        try {
            String btanStr = Prefs.getString2(PrefKeys.cloudBtanKey);

            JSONObject param = new JSONObject();
            param.put("BTAN",btanStr);
            // The body is the one-field JSON object {"BTAN": value}; org.json's put removes the
            // key for a null value, which gives {}.
            String httpResult = HttpClient.getInstance().postForString(ApiConstants.checkCredentialUrl, param.toString());
            Timber.d("检测云授权数据返回结果：%s",httpResult);
            LogUtil.logError("CheckCredential","httpResult: "+httpResult);
            // Only a non-empty reply other than the exact text "true" revokes: "false" revokes,
            // while "true", an empty reply or a null reply leave everything as it is.
            if(!TextUtils.isEmpty(httpResult)&&!"true".equals(httpResult))
            {//不为空且不是true
                // Order matters. The stored BTAN is cleared first, and that stops the
                // network-and-BTAN checks from starting new checks. The manager
                // data is cleared and card data reloaded before polling restarts. The UI is reset
                // last.
                AppConfig.setAuthType("0");
                Prefs.putString(PrefKeys.cloudBtanKey, null);
                Prefs.putString(PrefKeys.cloudActivationCodeKey, null);
                BluetoothCardManager.getInstance().clearSavedData();
                BluetoothAplication.getInstance().getBluetoothService().loadCardData();
                BluetoothAplication.getInstance().getBluetoothService().startPolling();
                try{
                    //提示策略已失效，无可用密钥（同时设置了相应的UI为默认值）
                    runOnUiThread(this::checkAuthorization);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Failures are printed and not rethrown, and this method schedules no retry of its
            // own.
            e.printStackTrace();
        }
    }

    /**
     * 有网络且存在BTAN时检测云授权
     */
    private void checkCredentialIfConnected() {
        // Both conditions must hold; ScreenStateReceiver applies the same test before starting a
        // check on screen-on.
        if (PackageUtils.isNetworkAvailable(BluetoothMainActivity.this) && !TextUtils.isEmpty(Prefs.getString2(PrefKeys.cloudBtanKey))) {
            runCredentialCheckInBackground();
        }
    }

    /**
     * Android12及以上：蓝牙扫描等权限申请结果的处理：启动蓝牙
     */
    private void handleScanPermission(Boolean granted) {
        LogUtil.logError("RxPermissions", "RxPermissions11: " + granted);
        // RxPermissions emits true only when every requested permission was granted, so one denial
        // leads to the toast instead of the adapter setup.
        if (granted) {
            // Adapter setup comes before the enable request, matching the order used in onResume.
            BluetoothCardManager.getInstance().initAdapter(BluetoothMainActivity.this);
            BluetoothCardManager.getInstance().requestBluetoothEnable(BluetoothMainActivity.this);
        } else {
            ToastUtils.show(BluetoothMainActivity.this, getString(R.string.import_permissions_request));
        }
    }

    /**
     * Android12以下：定位等权限申请结果的处理：启动蓝牙
     */
    private void handleLocationPermission(Boolean granted) {
        // Result handler for the pre-API-31 request in initView; apart from the log tag it matches
        // handleScanPermission.
        LogUtil.logError("RxPermissions", "RxPermissions22: " + granted);
        if (granted) {
            BluetoothCardManager.getInstance().initAdapter(BluetoothMainActivity.this);
            BluetoothCardManager.getInstance().requestBluetoothEnable(BluetoothMainActivity.this);
        } else {
            ToastUtils.show(BluetoothMainActivity.this, getString(R.string.import_permissions_request));
        }
    }

    /**
     * 存储权限申请结果的处理：启动蓝牙
     */
    private void handleStoragePermission(Boolean granted) {
        // Result handler for the request made on every onStart, so it can run again each time the
        // screen comes back to the foreground.
        if (granted) {
            BluetoothCardManager.getInstance().initAdapter(BluetoothMainActivity.this);
            BluetoothCardManager.getInstance().requestBluetoothEnable(BluetoothMainActivity.this);
        } else {
            ToastUtils.show(BluetoothMainActivity.this, getString(R.string.import_permissions_request));
        }
    }

    /**
     * 提示密钥已失效操作：
     */
    private void showPromptDialog(String message, String btnMessage) {
        // Any popup already open is dismissed first, so only one prompt stays anchored to
        // centerImage.
        PopupHelper.dismissPopup();
        PopupHelper.showInit(BluetoothMainActivity.this, R.id.centerImage, message, btnMessage, null);
    }

    /**
     * 展示密钥失效提示
     */
    private void showPromptAndReset(String message, String btnMessage) {
        // Unlike showPromptDialog, an open popup is not dismissed first, and the description lines
        // are switched to the un_init text.
        PopupHelper.showInit(BluetoothMainActivity.this, R.id.centerImage, message, btnMessage, null);
        descriptionText1.setText(getString(R.string.un_init));
        descriptionText2.setText("");
    }

    /**
     * 提示弹出框
     */
    private void showPromptOnUiThread(String message,String btnMessage) {
        runOnUiThread(() -> showPromptDialog(message,btnMessage));
    }

    /**
     * 显示提示弹出框
     */
    private void showPromptAndResetOnUiThread(String message,String btnMessage) {
        runOnUiThread(() -> showPromptAndReset(message, btnMessage));
    }

    /**
     * Receives screen-on, screen-off and user-present broadcasts, and acts only on screen-on,
     * where it starts a background credential check if the network is up and a BTAN is stored.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                LogUtil.logError("解锁-->","开屏");
                //亮屏时重新检测云授权
                try {
                    // Same conditions as checkCredentialIfConnected, tested with the receiver's
                    // context.
                    if (PackageUtils.isNetworkAvailable(context) && !TextUtils.isEmpty(Prefs.getString2(PrefKeys.cloudBtanKey))) {
                        BluetoothMainActivity.this.runCredentialCheckInBackground();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            }
        }
    }

    /**
     * 屏幕开关状态广播接受者
     */
    private ScreenStateReceiver screenReceiver = new ScreenStateReceiver();

    /**
     * 检测云授权数据更新
     */
    public void runCredentialCheckInBackground() {
        // Each call queues its own checkCredential run on the shared pool, so checks started by
        // screen-on and by the delayed initData post are independent.
        ThreadPoolManager.getInstance().execute(this::checkCredential);
    }

    /**
     * 开始后台定时任务
     */
    public void startBackgroundJobs() {
        // JobScheduler exists from API 21; below that no job is scheduled and jobScheduler stays
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            //启动定时任务
            ThreadPoolManager.getInstance().execute(this::scheduleJob);
        }
    }

    /**
     * 设置MyJobService定时任务
     */
    private void scheduleJob() {
        // Job id 1 is fixed, and JobScheduler replaces a pending job with the same id, so
        // rescheduling on a later connection does not add a second job.
        JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(getPackageName(), MyJobService.class.getName()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 this is a one-off job: no earlier than 60 s, run by 10 minutes at the
            // latest, retried with linear backoff starting at 30 s.
            builder.setMinimumLatency(60 * 1000);
            builder.setOverrideDeadline(10 * 60 * 1000);
            builder.setBackoffCriteria(30 * 1000, JobInfo.BACKOFF_POLICY_LINEAR);
        } else {
            // Before API 24 the job repeats every 5 minutes (300000 ms).
            builder.setPeriodic(5 * 60 * 1000);
        }
        JobInfo jobInfo = builder.build();
        // schedule runs on the pool thread queued by startBackgroundJobs.
        jobScheduler.schedule(jobInfo);
    }

    /**
     * 注册屏幕广播
     */
    private void registerScreenReceiver() {
        // Screen-off and user-present are registered too, but onReceive does nothing for them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered in initData and unregistered in onDestroy; the two stay paired because
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        registerReceiver(screenReceiver, intentFilter);
    }

    /**
     * 反注册屏幕广播
     */
    private void unregisterScreenReceiver() {
        unregisterReceiver(screenReceiver);
    }

    /**
     * 更新多功能读卡器
     */
    private void updateMultiReaders(boolean enabled) {
        if (enabled) {
            // Labels come from name1, name2 and name3 with the "BR#" prefix removed. The
            // addresses used on click come from address1, address2 and address3.
            CardRecord info = bluetoothService2.cardRecord;
            // Example: name1 "BR#Gate" gives the label "Gate", while a null name or a bare "BR#"
            // gives an empty label.
            multiReader1Text.setText(stripReaderPrefix(info.name1));
            multiReader2Text.setText(stripReaderPrefix(info.name2));
            multiReader1Address = info.address1;
            multiReader2Address = info.address2;
            // Layouts 1 and 2 are shown as a pair, keyed on layout 2's visibility.
            if (multiReader2Layout.getVisibility() == View.INVISIBLE) { //如果Layout隐藏的话
                multiReader1Layout.setVisibility(View.VISIBLE); //显示第一个Layout
                multiReader2Layout.setVisibility(View.VISIBLE); //显示第二个Layout
            }
            // The third layout appears only when address3 is non-empty.
            if (!TextUtils.isEmpty(info.address3)) {
                multiReader3Text.setText(stripReaderPrefix(info.name3));
                multiReader3Address = info.address3;
                multiReader3Layout.setVisibility(View.VISIBLE); //显示第三个Layout
            } else {
                multiReader3Layout.setVisibility(View.INVISIBLE); //隐藏第三个Layout
            }
        } else {
            // Layout 1's visibility stands for the group, so an already hidden group returns at
            // once.
            if (multiReader1Layout.getVisibility() == View.INVISIBLE) { //已隐藏的话就不管
                return;
            }
            multiReader1Layout.setVisibility(View.INVISIBLE);
            multiReader2Layout.setVisibility(View.INVISIBLE);
            multiReader3Layout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 更新读卡器中间显示
     */
    private void updateReaderViews(ConnectionState info, boolean enabled) {
        // selected chooses the button look: true shows the green reader image and keeps the
        // enabled state set by showCardResult, false disables the button and shows the disabled
        // image.
        if (enabled) {
            //重置UI
            centerProgressView.setImageConfig(R.mipmap.bt_reader_green, R.mipmap.shouji_23_down, false, "");
        } else {
            centerProgressView.setEnabled(false);
            //重置UI
            centerProgressView.setImageConfig(R.mipmap.manual_button_disenable, R.mipmap.shouji_23_down, false, "");
        }
        // Each mode label follows its own flag, and a null connection state hides all three.
        if (info != null && info.showToGo) {//即走
            showToGoText.setVisibility(View.VISIBLE);
        } else {
            showToGoText.setVisibility(View.INVISIBLE);
        }
        if (info != null && info.directConnect) {//免提
            handFreeText.setVisibility(View.VISIBLE);
        } else {
            handFreeText.setVisibility(View.INVISIBLE);
        }
        if (info != null && info.shakeToOpen) {//摇一摇
            shakeToGoText.setVisibility(View.VISIBLE);
        } else {
            shakeToGoText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 隐藏读卡器
     */
    private void hideReaderViews() {
        // The progress bar and antipassback text are hidden unconditionally; the other six views
        // only when they are VISIBLE, so a view that is GONE stays GONE.
        circleProgressBar.setVisibility(View.INVISIBLE);
        antipassbackText.setVisibility(View.INVISIBLE);
        if (shakeToGoText.getVisibility() == View.VISIBLE) {
            shakeToGoText.setVisibility(View.INVISIBLE);
        }
        if (handFreeText.getVisibility() == View.VISIBLE) {
            handFreeText.setVisibility(View.INVISIBLE);
        }
        if (showToGoText.getVisibility() == View.VISIBLE) {
            showToGoText.setVisibility(View.INVISIBLE);
        }
        if (multiReader1Layout.getVisibility() == View.VISIBLE) {
            multiReader1Layout.setVisibility(View.INVISIBLE);
        }
        if (multiReader2Layout.getVisibility() == View.VISIBLE) {
            multiReader2Layout.setVisibility(View.INVISIBLE);
        }
        if (multiReader3Layout.getVisibility() == View.VISIBLE) {
            multiReader3Layout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 刷卡结果回调：成功或失败时跳转到相应页面
     */
    private StatusListener getPunchCallback() {
        // Created once and reused, so every startReader call hands the same listener to
        // setConnectionListener.
        if (punchCallback == null) {
            punchCallback = new StatusListener() {
                @Override
                public void onStatus(int code) {
                    // Every onStatus opens the success screen; the code argument is not read.
                    Intent intent = new Intent(BluetoothMainActivity.this, PunchCardSuccessActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                @Override
                public void onError(String name, int code) {
                    String message;
                    // Codes 3, 4, 9, 10, 12, 15 and 16 map to fixed strings, 11 puts the reader
                    // name first, and 14 appends the stored token start value; any other code,
                    // e.g. 5, gives an empty message but still opens the failure screen.
                    if (3 == code) {
                        message = getString(R.string.init_fail);
                    } else if (4 == code) {
                        message = getString(R.string.error_data);
                    } else if (9 == code) {
                        message = getString(R.string.open_fail);
                    } else if (10 == code) {
                        message = getString(R.string.time_validate);
                    } else if (11 == code) {
                        message = name + " " + getString(R.string.open_fail);
                    } else if (12 == code) {
                        message = getString(R.string.punch_count_limit);
                    } else if (14 == code) {
                        message = getString(R.string.token_start_enable_limit) + Prefs.getString2(PrefKeys.tokenEnableStartKey);
                    } else if (15 == code) {
                        message = getString(R.string.token_end_enable_limit);
                    } else if (16 != code) {
                        message = "";
                    } else {
                        message = getString(R.string.disable_use_menubutton);
                    }
                    Intent intent = new Intent(BluetoothMainActivity.this, PunchCardFailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The message travels to the failure screen in the ERR_MSG extra.
                    intent.putExtra("ERR_MSG", message);
                    startActivity(intent);
                }
            };
        }
        return punchCallback;
    }

    /**
     * @return int
     * @description 获取布局ID
     */
    @Override
    public int getLayoutId() {
        return R.layout.activity_bluetooth_main;
    }

    /**
     * 初始化界面、监听和权限申请
     */
    @Override
    public void initView() {
        configureNotifications();//初始化的时候配置通知提示

        descriptionText1 = findViewById(R.id.text_dsc1);
        descriptionText2 = findViewById(R.id.text_dsc2);
        rippleBackground = findViewById(R.id.ripple_view);
        //中间的按钮
        centerProgressView = findViewById(R.id.centerImage);
        //扇形进度条
        circleProgressBar = findViewById(R.id.custom_progress_bar);
        //防回传
        antipassbackText = findViewById(R.id.bt_main_reader_antipassback);
        //中间上方的“即走”字样
        showToGoText = findViewById(R.id.reader_mode_showtogo);
        //中间上方的“免提”字样
        handFreeText = findViewById(R.id.reader_mode_handfree);
        //中间上方的“摇一摇”字样
        shakeToGoText = findViewById(R.id.reader_mode_shaketogo);

        //Title顶部标题栏
        TitleBarView titleBarView = TitleBarView.newInstance();//单例
        // The title bar comes from TitleBarView.newInstance, and onDestroy calls release on the
        // instance it returns.
        titleBarView.setTitle(this, getResources().getString(R.string.main_page));//设置顶部标题
        titleBarView.leftIcon.setImageResource(R.mipmap.main_left_icon);//显示左上方的图片
        titleBarView.rightIcon.setVisibility(View.VISIBLE);//显示右上方的设置按钮
        titleBarView.rightIcon.setImageResource(R.mipmap.main_right_icon);//设置右上方设置按钮的显示图片
        // onClick recognises the back container and the settings icon by the ids ll_back and
        // user_righticon.
        titleBarView.leftContainer.setOnClickListener(this);//顶部返回键的监听在onClick()中进行实现
        titleBarView.rightIcon.setOnClickListener(this);//设置按钮的监听在onClick()中进行实现

        // 初始化中间的按钮
        centerProgressView.setIsPowerCircleImage(true);
        centerProgressView.initPaints();
        centerProgressView.setImageResource(defaultImageRes);
        centerProgressView.setOnClickListener(this);//监听响应在onClick()方法中进行实现
        // The button starts disabled, and showCardResult enables it once a device result is drawn.
        centerProgressView.setEnabled(false);

        //下面是多功能读卡器的提示和三个选择布局
        multiNoticeText = findViewById(R.id.multi_notice);
        //第一个
        multiReader1Layout = findViewById(R.id.lyt_main_multi_reader1);
        //第二个
        multiReader2Layout = findViewById(R.id.lyt_main_multi_reader2);
        //第三个
        multiReader3Layout = findViewById(R.id.lyt_main_multi_reader3);

        multiReader1Text = findViewById(R.id.multi_reader1);
        multiReader2Text = findViewById(R.id.multi_reader2);
        multiReader3Text = findViewById(R.id.multi_reader3);

        multiReader1Layout.setOnClickListener(this);
        multiReader2Layout.setOnClickListener(this);
        multiReader3Layout.setOnClickListener(this);
        RxPermissions requester = new RxPermissions(this);
        Observable<Boolean> request;
        Consumer<Boolean> consumer;

        /**
         * 1、安卓版本Android12及以上
         * 申请一组权限（蓝牙扫描，连接，广告，相机，读取、写入存储权限）
         */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // From API 31 the Bluetooth scan, connect and advertise runtime permissions are
            // requested along with camera and storage; below that the two location permissions are
            // requested instead.
            request = requester.request(
                    Manifest.permission.BLUETOOTH_SCAN,//1、蓝牙扫描
                    Manifest.permission.BLUETOOTH_CONNECT,//2、蓝牙连接
                    Manifest.permission.BLUETOOTH_ADVERTISE,//3、蓝牙广告
                    Manifest.permission.CAMERA,//相机
                    Manifest.permission.READ_EXTERNAL_STORAGE,//读取存储
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);//写入存储
            consumer = this::handleScanPermission;
        } else {
            /**
             * 2、android12以下
             * 申请一组权限（定位、相机、读取、写入存储权限）
             */
            request = requester.request(
                    Manifest.permission.ACCESS_COARSE_LOCATION,//定位
                    Manifest.permission.ACCESS_FINE_LOCATION,//定位
                    Manifest.permission.CAMERA,//相机
                    Manifest.permission.READ_EXTERNAL_STORAGE,//读取存储
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);//写入存储
            consumer = this::handleLocationPermission;
        }
        // The chosen consumer receives one combined result for the whole group.
        request.subscribe(consumer);
        orientationListener = CardReader.getInstance(this);
    }

    /**
     * 初始化数据：注册广播、启动并绑定蓝牙服务
     */
    @Override
    public void initData() {
        //1、注册屏幕广播
        registerScreenReceiver();

        //2、启动蓝牙服务
        Intent intent = new Intent(this, BluetoothLeService.class);
        // noneValue is passed on start and zeroValue on stop.
        intent.putExtra(PrefKeys.serviceKey, PrefKeys.noneValue);
        // From API 26 the service is started with startForegroundService, after which the platform
        // requires the service itself to call startForeground within a short time.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }else{
            startService(intent);
        }
        //绑定蓝牙服务
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        //3、判断本地是否存在有效的钥匙
        storedKeys = BleUtil.getStoredKeyList();
        // Same no-key test as checkAuthorization: no stored key list and primary list mode off.
        if (storedKeys == null && !BleUtil.isPrimaryListMode()) {
            descriptionText1.setText(getString(R.string.un_init));//“未生效”
            descriptionText2.setText("");
            multiNoticeText.setText("");
            showPromptAndResetOnUiThread(getResources().getString(R.string.prompt_init), getResources().getString(R.string.ok));
        } else {
            descriptionText1.setText(getString(R.string.search));//否则为“搜索”
            descriptionText2.setText("");
            multiNoticeText.setText("");
        }
        // Clears the latch so the first onDeviceInfo callback shows its result.
        PrefKeys.resultShown = false;

        // 检查策略日期
        try {
            // bluetoothService2 is assigned only in onServiceConnected. This block runs only if the
            // binding has already been delivered.
            if (bluetoothService2 != null) {
                BleUtil.isExpiredDate( bluetoothService2.getCardDate());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //5秒后检测云授权
        try{
            // Runs once per initData call, 5000 ms later on the main thread; the check itself then
            // moves to the pool.
            handler.postDelayed(this::checkCredentialIfConnected, 5000);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 点击事件，跳转其他页面
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        // requestCode defaults to 3 for the back target and becomes 2 for settings;
        // onActivityResult reads code 3 with result 1 as a device pick carrying deviceAddress.
        int requestCode = 3;
        /**
         * 顶部返回事件
         * 跳转至开门页面
         */
        if(v.getId() == R.id.ll_back) {
            intent = new Intent(this, SelectOpenActivity.class);
        }
        /**
         * 顶部设置事件
         */
        else if(v.getId() == R.id.user_righticon) {
            //跳转设置页面
            intent = new Intent(this, SetActivity.class);
            // Service readiness is saved before leaving, so the code 2 branch of onActivityResult
            // can compare it with the state on return.
            previousServiceState = bluetoothService2.isServiceReady();
            requestCode = 2;
        }
        /**
         * 中间的按钮事件
         */
        else if(v.getId() == R.id.centerImage) {
            // A click rejected by the BleUtil rate check gets a toast here, while the reader
            // layouts below return silently.
            if (BleUtil.isCallTooFrequent()) { //如果点击太频繁
                ToastUtils.show(BluetoothMainActivity.this,getString(R.string.continuous_click_prompt));
                return;
            }
            //去开门
            SignalTracker signalTracker = bluetoothService2.findDevice(lastDeviceAddress);
            // No device is found for lastDeviceAddress until an onDeviceInfo callback has recorded one,
            // and then the click does nothing.
            if (signalTracker != null) {//获取到了设备
                BluetoothDevice bluetoothDevice = signalTracker.device;
                if (bluetoothDevice != null) {
                    ConnectOptions options = signalTracker.options;
                    // Manual opening is refused only when the version is at least 21, the
                    // advertised field length (subVersion) is at least 6 and selectable is false.
                    if (options != null && options.version >= 21 && options.subVersion >= 6 && !options.selectable) {
                        //该设备不允许手动开门，跳转失败页面
                        intent = new Intent(BluetoothMainActivity.this, PunchCardFailActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        // substring(3) drops the reader name's "BR#", as stripReaderPrefix does.
                        intent.putExtra("ERR_MSG",signalTracker.name.substring(3) + getString(R.string.disable_use_menubutton));
                        startActivity(intent);
                        return;
                    }
                    // Otherwise the device address is handed to the service's selectAddress.
                    bluetoothService2.selectAddress(bluetoothDevice.getAddress());

                }
            }
            // The center-button branch always returns here, so startActivityForResult below is
            // reached only for ll_back and user_righticon.
            return;
        }
        /**
         * 多功能读写器的三个功能的点击事件
         */
        else {
            String address;
            // Each reader layout must pass the rate check and hold a non-empty recorded address
            // before that address is used; any other view id returns.
            if(v.getId() == R.id.lyt_main_multi_reader1) {
                if (BleUtil.isCallTooFrequent()) { //如果调用太频繁
                    return;
                }
                if (TextUtils.isEmpty(multiReader1Address)) {
                    return;
                }
                address = multiReader1Address;
            } else if(v.getId() == R.id.lyt_main_multi_reader2) {
                if (BleUtil.isCallTooFrequent()) {
                    return;
                }
                if (TextUtils.isEmpty(multiReader2Address)) {
                    return;
                }
                address = multiReader2Address;
            } else if(v.getId() == R.id.lyt_main_multi_reader3) {
                if (BleUtil.isCallTooFrequent()) {
                    return;
                }
                if (TextUtils.isEmpty(multiReader3Address)) {
                    return;
                }
                address = multiReader3Address;
            } else {
                return;
            }
            handleDeviceSelected(address);
            return;
        }
        startActivityForResult(intent,requestCode); //去其他页面
    }

    /**
     * 多功能读卡器的选择设备后执行开门
     */
    private void handleDeviceSelected(String address) {
        // Shared by the reader layouts and the device-pick result; besides the manual-open rule it
        // requires missCount of at most 5, so missCount 6 makes the selection do nothing.
        SignalTracker signalTracker = bluetoothService2.findDevice(address);
        BluetoothDevice bluetoothDevice = signalTracker.device;
        if (bluetoothDevice != null && signalTracker.missCount <= 5) {
            ConnectOptions options = signalTracker.options;
            // Same rule as in onClick: version 22 with subVersion 5 opens, while version 21 with
            // subVersion 6 and selectable false shows the failure screen.
            if (options.version >= 21 && options.subVersion >= 6 && !options.selectable) {
                Intent intent = new Intent(BluetoothMainActivity.this, PunchCardFailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ERR_MSG",signalTracker.name.substring(3) + getString(R.string.disable_use_menubutton));
                startActivity(intent);
            } else {
                bluetoothService2.selectAddress(bluetoothDevice.getAddress());
            }
        }
    }

    /**
     * 处理其他页面返回的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1: a cancelled result finishes this screen, and an OK result restarts the reader
        // when the service is bound.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
        else if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (bluetoothService2 != null) {
                startReader();
            }
        } else if(requestCode == 2) { //从设置页面返回
            // On return from settings the cached readerCallback is registered again, when one
            // exists and the service is bound.
            if(readerCallback != null) { //如果读卡器回调不为null
                if (bluetoothService2 != null) {
                    bluetoothService2.setDeviceListener(readerCallback);
                }
            }
            // Compares readiness before and after settings: off to on clears the description
            // lines, on to off switches to the un_init state with the button disabled, and no
            // change leaves the UI alone.
            if (!previousServiceState) {
                if (bluetoothService2 != null && bluetoothService2.isServiceReady() && rippleBackground != null) {
                    descriptionText1.setText("");
                    descriptionText2.setText("");
                }
            } else {
                if (bluetoothService2 != null && !bluetoothService2.isServiceReady() && rippleBackground != null) {
                    descriptionText1.setText(getString(R.string.un_init));//显示未生效
                    descriptionText2.setText("");
                    multiNoticeText.setText("");
                    //停用按钮
                    centerProgressView.setPercent(0);
                    centerProgressView.setEnabled(false);
                    centerProgressView.setImageConfig(R.mipmap.btn1, R.mipmap.btn2, false, "");
                    hideReaderViews();
                }
            }
        } else if (requestCode == 3 && resultCode == 1) { //多功能读卡器返回（选择设备）
            // Reads the deviceAddress extra from the returned intent; an empty or missing value is
            // ignored.
            String deviceAddress = data.getExtras().getString("deviceAddress");
            if (!TextUtils.isEmpty(deviceAddress)) {
                handleDeviceSelected(deviceAddress);
            }
        }
    }

    /**
     * 销毁事件
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销屏幕状态的广播
        unregisterScreenReceiver();
        if(jobScheduler != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                jobScheduler.cancelAll();
            }
        }
        BluetoothCardManager.getInstance().unregisterGattReceiver(bluetoothService2);
        // The service is null before its connection arrives and after it is lost.
        if (bluetoothService2 != null) {
            // The data listener is cleared before unbinding, so later scan callbacks no longer
            // reach this activity's views.
            bluetoothService2.setDataListener(null);
        }
        //解绑
        unbindService(serviceConnection);
        //关闭蓝牙服务
        Intent intent = new Intent();
        intent.putExtra(PrefKeys.serviceKey, PrefKeys.zeroValue);
        intent.setClass(this, BluetoothLeService.class);
        if (bluetoothService2 != null) {
            // The service releases its resources through stopAndRelease before stopService is sent
            // with the stop intent.
            bluetoothService2.stopAndRelease();
        }
        stopService(intent);
        BluetoothCardManager.getInstance().dismissMessageDialog();
        TitleBarView.newInstance().release();
        PopupHelper.dismissPopup();
    }

    /**
     * 按键事件：设置打开时，按返回键回到桌面
     * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // runKey defaults to false; when it is set, Back sends the user to the home screen and
        // leaves this activity in place, otherwise default key handling applies.
        boolean openHome  = Prefs.getBoolean2(PrefKeys.runKey,false);
        if(keyCode == KeyEvent.KEYCODE_BACK && openHome) {
            // 退出到桌面
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 页面暂停
     *
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with enable in onResume; the ripple stopped here is restarted in onResume when a
        // key list exists.
        orientationListener.disable();
        if(rippleBackground!=null)
        {
            rippleBackground.stopRippleAnimation();
        }
    }

    /**
     * 权限结果在申请回调中处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission requests' fragment gets its answer through the activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 页面继续
     */
    @Override
    protected void onResume() {
        super.onResume();
        orientationListener.enable();
        // Adapter setup and the enable request run on every resume, not only after a permission
        // answer.
        BluetoothCardManager.getInstance().initAdapter(BluetoothMainActivity.this);
        BluetoothCardManager.getInstance().requestBluetoothEnable(BluetoothMainActivity.this);

        storedKeys = BleUtil.getStoredKeyList();//判断本地是否存在有效的钥匙
        // Unlike checkAuthorization and initData, primary list mode is not tested here.
        if (storedKeys == null) { //如果storedKeys为无可用密钥
            //停用按钮
            centerProgressView.setEnabled(false);
            centerProgressView.setImageConfig(R.mipmap.btn1, R.mipmap.btn2, false, "");
            if (rippleBackground != null) {//如果水波纹不为null
                //停止显示水波纹的动态
                if (rippleBackground.isRippling()) {
                    rippleBackground.stopRippleAnimation();
                }
            }
        } else {
            if (rippleBackground != null) {//如果水波纹不为null
                //启动显示水波纹的动态
                if (!rippleBackground.isRippling()) {
                    rippleBackground.startRippleAnimation();
                }
            }
        }
    }

    /**
     * 页面开始
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Acts only when the service is already connected and Bluetooth is on: card data is
        // reloaded first, then the reader is restarted.
        if (bluetoothService2 != null) {
            if (bluetoothService2.isBluetoothEnabled()) {//蓝牙启动后
                descriptionText2.setText("");
                multiNoticeText.setText("");
                bluetoothService2.loadCardData();
                //开启读卡
                startReader();
            }
        }
        //权限请求
        RxPermissions requester = new RxPermissions(this);
        // Requested on every onStart; when all are already held, RxPermissions emits true without
        // prompting, so handleStoragePermission runs the adapter setup again.
        Observable<Boolean> request = requester.request(Manifest.permission.ACCESS_COARSE_LOCATION,//定位
                                Manifest.permission.CAMERA,//相机
                                Manifest.permission.READ_EXTERNAL_STORAGE,//读取存储
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);//写入存储
        request.subscribe(this::handleStoragePermission);
    }

    /**
     * 去掉"BR#"前缀，取设备地址
     */
    public String stripReaderPrefix(String name) {
        // Example: "BR#A1" gives "A1", while "BR#", "XR#A1" and null all give an empty string.
        if(name != null && name.startsWith("BR#") && name.length() > 3) {
            return name.substring(3);
        }
        return "";
    }

    /**
     * Creates the single ValueListener on first use; the assignment inside the conditional stores
     * it, so later calls return the same object.
     */
    public ValueListener createCallbackHandler()
    {
        return readerCallback != null ? readerCallback : (readerCallback = new ValueListener() {

            /**
             * 将蓝牙返回的值动态显示到中间的进度中
             */
            @Override
            public void onValue(int value)
            {
                // Posted to centerProgressView so the percent and timing fields are handled on the
                // UI thread.
                centerProgressView.post(() -> {
                    currentPercentTime = System.currentTimeMillis();
                    // Values 0 and -100 are skipped entirely and do not move
                    // lastPercentUpdateTime.
                    if (value != 0&&value!=-100) {
                        //如果两次回调的时间差在100毫秒中，就不进行频繁的UI更新操作
                        if((currentPercentTime - lastPercentUpdateTime) >= 100) {
                            lastPercentUpdateTime = currentPercentTime;
                                // The percent comes from getSignalPercent of the absolute value,
                                // e.g. -65 is passed as 65; with no stored keys or after a scan
                                // timeout the button shows 0.
                                if(storedKeys != null&&!bluetoothService2.isScanTimedOut())
                                {
                                    centerProgressView.setPercent(bluetoothService2.getSignalPercent(Math.abs(value)));
                                }else{
                                    centerProgressView.setPercent(0);
                                }
                        }
                    }
                });
            }
        });
    }
}

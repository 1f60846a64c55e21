/*
 * Sets up the application process and holds app-wide state. onCreate stores the context, starts
 * crash reporting and logging, registers the SDK key and applies the saved or first-run language.
 * It then starts a timer that checks the cloud credential in the background. The class also holds
 * the single application instance and the Bluetooth service reference that the screens reach
 * through getInstance().getBluetoothService().
 */
package com.bluetooth.lock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import app.ble.util.LogUtil;
import app.ble.util.ThreadPoolManager;
import app.config.AppConfig;
import app.prefs.PrefKeys;
import app.util.CrashHandler;
import app.util.DeviceUtils;
import app.util.PackageUtils;
import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothLeService;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.utils.ApiConstants;
import com.bluetooth.utils.HttpClient;
import com.bluetooth.utils.LogTree;
import com.bluetooth.lock_vanderbilt.R;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BluetoothAplication extends Application {
	static{
		 System.loadLibrary("btcardlib"); 
	}
	
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		//第三方SDK初始化
		CrashReport.initCrashReport(getApplicationContext(), getString(R.string.bugly_app_id), false);
		//CrashHandler接入
		CrashHandler.getInstance().init();

		// Prefs gets its context here, before the language code below reads and writes through it.
		Prefs.appContext=this;
		
		// getInstance returns null until this assignment runs.
		instance=this;
		Timber.plant(new LogTree());

		Timber.d("手机厂商："+DeviceUtils.getBrand());
		Timber.d("手机型号："+DeviceUtils.getModel());
		Timber.d("Android系统版本号："+DeviceUtils.getOsVersion());
		Timber.d("APP版本信息: "+PackageUtils.getVersionName(appContext));

		// 注册sdk
		BleUtil.registerSdk(getString(R.string.sdk_key));

		this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPaused(Activity arg0) {
			}
			@Override
			public void onActivityStopped(Activity arg0) {
			}
			@Override
			public void onActivityStarted(Activity arg0) {
			}
			@Override
			public void onActivitySaveInstanceState(Activity arg0,
					Bundle arg1) {
			}
			@Override
			public void onActivityResumed(Activity arg0) {
			}
			@Override
			public void onActivityDestroyed(Activity arg0) {
			}
			@Override
			public void onActivityCreated(Activity arg0, Bundle arg1) {			
			}
		});
		//设置语言
		String lan = Prefs.getStringWithDefault(AppConfig.languageKey, "");
		Resources rs = getResources();
		// First launch only. A Chinese system gets the language screen's code for Chinese, any
		// other becomes English, and the choice is saved so later launches reuse it.
		if (lan.equals("")) {
			lan = getResources().getConfiguration().locale.getLanguage();
            if (!lan.endsWith("zh")) {  //非中文使用英文
				lan = AppConfig.englishLanguage;  
			} else {
				lan = AppConfig.chinaCountry;
			}			
			Prefs.putString(AppConfig.languageKey, lan);
		}
		// Sets the chosen locale in the resource configuration, so later getString calls on these
		// resources use that language.
		Configuration config = rs.getConfiguration();
		DisplayMetrics dm = rs.getDisplayMetrics();
		config.locale = new Locale(lan);	
		rs.updateConfiguration(config, dm);
		scheduleCredentialCheck();
	}


	/**
	 * One Timer thread runs CredentialCheckTask 10 * 1000 = 10,000 ms after start, then every 12 *
	 * 60 * 60 * 1000 = 43,200,000 ms, which is every 12 hours.
	 */
	private void scheduleCredentialCheck() {
		timer = new Timer();
		credentialTask = new CredentialCheckTask();
		timer.schedule(credentialTask,10 * 1000, 12 * 60 * 60 * 1000);
	}
	class CredentialCheckTask extends TimerTask {
		@Override
		public void run() {
			try {				
				if(PackageUtils.isNetworkAvailable(appContext)&&!TextUtils.isEmpty(Prefs.getString2(PrefKeys.cloudBtanKey))){
					checkCredential();
				};
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	} 

	private static BluetoothAplication instance;
	public static BluetoothAplication getInstance() {
		return instance;
	}



	private static Timer timer;
	private static CredentialCheckTask credentialTask;
	/**
	 * 检测是否过期
	 */
	public void checkCredential() {
		// The request runs on the thread pool with body {"BTAN": stored value}. An empty reply or
		// exactly "true" changes nothing; any other reply removes the cloud authorization.
		ThreadPoolManager.getInstance().execute(()->{
			String httpResult="";
			try {
				JSONObject postParam = new JSONObject();
				postParam.put("BTAN", Prefs.getString2(PrefKeys.cloudBtanKey));
				httpResult = HttpClient.getInstance().postForString(
						ApiConstants.checkCredentialUrl,
						postParam.toString());
				Timber.d("检测云授权数据返回结果："+httpResult);
				LogUtil.logError("CheckCredential","httpResult: " + httpResult);
				if(TextUtils.isEmpty(httpResult)||"true".equals(httpResult)){
					return ;
				}

				// Sets auth type "0", clears the BTAN, activation code and saved card data, then
				// reloads cards and restarts polling. The reload has its own try, so a failure
				// there does not undo the clearing above.
				AppConfig.setAuthType("0");
				Prefs.putString(PrefKeys.cloudBtanKey,null);
				Prefs.putString(PrefKeys.cloudActivationCodeKey,null);
				BluetoothCardManager.getInstance().clearSavedData();

				try {
					BluetoothAplication.getInstance().getBluetoothService().loadCardData();
					BluetoothAplication.getInstance().getBluetoothService().startPolling();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (JSONException e) {
				e.printStackTrace();

			} catch (IllegalArgumentException e) {
				e.printStackTrace();


			} catch (Exception e) {
				e.printStackTrace();
			}

		});

	}
	/**
	 * Set from outside through setBluetoothService and null until then. The screens in this code
	 * call it inside try/catch blocks.
	 */
	private BluetoothLeService bluetoothService;
	public BluetoothLeService getBluetoothService() {
		return bluetoothService;
	}
	public void setBluetoothService(BluetoothLeService bluetoothService) {
		this.bluetoothService = bluetoothService;
	}
	
}

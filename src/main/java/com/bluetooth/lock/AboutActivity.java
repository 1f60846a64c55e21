/*
 * Builds an about screen from up to nine label/value rows and drops every row whose label is null.
 * The first five rows are OS release, app version, init count, run state and swipe count; token
 * rows follow only when stored keys exist. Taps on the first two rows feed one shared rapid-tap
 * detector. Ten quick taps on the app-version row toggle primary-list mode, reload card data and
 * restart the main screen. Ten quick taps on the OS row prune old logs, zip the log folder and
 * offer the zip through a send chooser, using the paths initData set.
 */
package com.bluetooth.lock;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock.adapter.AboutAdapter;
import com.bluetooth.lock.model.AboutItem;
import com.bluetooth.lock_vanderbilt.R;

import app.util.DeviceUtils;
import app.util.PackageUtils;
import app.util.ToastUtils;
import app.prefs.PrefKeys;
import app.config.AppConfig;

import lib.log.Logger;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AboutActivity extends ScreenStateActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	 private ListView listView;
	 private AboutAdapter adapter;
	 private TitleBarView titleBar;
	private List<AboutItem> items;
	/**
	 * Parallel slots: label i is shown with value i. Slots 0 to 4 are always filled by initView
	 * and slots 5 to 8 only when their conditions hold. A slot whose label stays null is left out
	 * of the list.
	 */
	private String[] labels = new String[9];
	private String[] values = new String[9];
	String logPath="";
	String cacheDir = "";
	 /**
	  * Rapid-tap state shared by both hidden gestures. tapTimes keeps the uptime of the last ten
	  * taps, oldest at index 0. tapCount is the position of the coming tap in the current run,
	  * starting at 1.
	  */
	 int maxTapCount=10; 
	 long[] tapTimes= new long[maxTapCount];
	 int tapCount=1;

	@Override
	public int getLayoutId() {
		return R.layout.activity_about;
	}
	@Override
	public void initData() {
		super.initData();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			builder.detectFileUriExposure();
		}
		
		// From Android 11 the logs live under the app's external cache dir, and earlier under the
		// configured external storage path. If getCanonicalPath fails, both paths keep their
		// initial values.
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
				cacheDir=this.getExternalCacheDir().getCanonicalPath();
				logPath=this.getExternalCacheDir().getCanonicalPath()+"/Logs/";
			}else {
				cacheDir=AppConfig.externalStoragePath;
				logPath=AppConfig.externalStoragePath+"/BTCardLog/";
			}
		
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initView() {
		// The first five labels are always set, so list positions 0 and 1 are always the
		// OS-version and app-version rows that onItemClick reacts to.
		labels[0]=getResources().getString(R.string.phone_version);
		labels[1]=getResources().getString(R.string.app_version);
		labels[2]=getResources().getString(R.string.init_times);
		labels[3]=getResources().getString(R.string.backstage);
		labels[4]=getResources().getString(R.string.punch_card_num);
		labels[5]=null;
		labels[6]=null;
		labels[7]=null;
		labels[8]=null;
		listView= findViewById(R.id.listView_about);
		listView.setOnItemClickListener(this);	
		values[0]=Build.VERSION.RELEASE;  
		values[1]="V " + PackageUtils.getVersionName(this);
		values[2]=Prefs.getInt2(PrefKeys.initTimesKey)+"";
		boolean isStart=Prefs.getBoolean2(PrefKeys.runKey, false);
		values[3]=getString(isStart?R.string.on:R.string.off);
		values[4]=Prefs.getIntWithDefault(PrefKeys.swipeCountKey,0)+"";
		// Token rows are built only when stored keys exist. The remaining-time row also needs a
		// ready service, a limited reader and a valid card date. A failure there is only printed,
		// so the later rows still build.
		if(BleUtil.getStoredKeyList()!=null){
			labels[5]=getResources().getString(R.string.token_card_num);
			String tokenIdNums=BluetoothAplication.getInstance().getBluetoothService().getUidHex()+"";
			// The UID hex string is shown in decimal; for example, 1A becomes 26.
			values[5]=hexToDecimal(tokenIdNums);	
			try {
				boolean isCanUse=BluetoothAplication.getInstance().getBluetoothService().isServiceReady();
				if(isCanUse){
					Date date=BluetoothAplication.getInstance().getBluetoothService().getCardDate();
						if(!BleUtil.isReaderUnlimited()&&BleUtil.isValidDate(date)){
							labels[6]=getResources().getString(R.string.reader_setting_surplus_time);
							values[6]=BleUtil.formatRemainingTime(this,R.string.show_surplus_time,date)+"";
						}
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The return value of isStartDateValid is ignored, and the row appears only when
			// BleUtil.isBeforeStartDate is true. The end-date row below follows the same pattern.
			BluetoothAplication.getInstance().getBluetoothService().isStartDateValid();

			if(BleUtil.isBeforeStartDate()){
				labels[7]=getResources().getString(R.string.token_enable_start_time);
				values[7]=Prefs.getString2(PrefKeys.tokenEnableStartKey);
			}

			BluetoothAplication.getInstance().getBluetoothService().isEndDateValid();

			if(BleUtil.isBeforeEndDate()){
				labels[8]=getResources().getString(R.string.token_enable_end_time);
				values[8]=Prefs.getString2(PrefKeys.tokenEnableEndKey);
			}
		}

		if(BleUtil.isPrimaryListMode()){
			labels[1] = labels[1]+getResources().getString(R.string.demo_version);
		}

		items=new ArrayList<AboutItem>();
		// In primary-list mode the app-version label carries the demo suffix. Skipping null labels
		// leaves only filled slots, still in slot order.
		for(int i=0;i<labels.length;i++){
			AboutItem item=new AboutItem();
			item.title=labels[i];
			item.value=values[i];
			if(labels[i]!=null){
				items.add(item);
			}
		}
		adapter=new AboutAdapter(items,this,R.layout.about_item);
		listView.setAdapter(adapter);

		titleBar = TitleBarView.newInstance();
		titleBar.setTitle(this,getString(R.string.about));
		titleBar.leftContainer.setOnClickListener(this);
	 }

	/**
	 * 隐藏模式切换
	 */
	private void handleSecretTap(){
	    // Each tap shifts the window left and stores its own time last. On the third tap, for
	    // example, tapCount is 3, so tapTimes[7] holds the first tap and must be within 1500 ms.
	    // Taps 6 to 9 show a count toast. A late tap clears the run and is not counted itself.
	    System.arraycopy(tapTimes,1,tapTimes,0,tapTimes.length-1);//左移一位
	    tapTimes[tapTimes.length-1]= SystemClock.uptimeMillis();//记录click的时间
	    if(tapTimes[(tapTimes.length-tapCount)]>=SystemClock.uptimeMillis()-500*tapCount){//检查最近tapCount次点击是否在tapCount*500ms内
			if(tapCount>5&&tapCount<maxTapCount){
				ToastUtils.show(this, String.format(getString(R.string.click_times), tapCount));
			}
			tapCount++;
	        // After ten taps have passed the checks, tapTimes[0] holds the first of them, and this
	        // 5000 ms limit equals the tenth check's 10 × 500 ms. The run is reset before the mode
	        // is toggled.
	        if(tapTimes[0]>=SystemClock.uptimeMillis()-5000){//检查最近10次点击是否在5s内
				ToastUtils.cancel();
				tapCount=1;
				tapTimes=new long[maxTapCount];
                if(BleUtil.isPrimaryListMode()){
                    BleUtil.setPrimaryListMode(false);
					ToastUtils.show(AboutActivity.this, getString(R.string.app_auth_version_to_normal));
                    Logger.log("切换成正式版本模式");
                } else {
                    BleUtil.setPrimaryListMode(true);
					ToastUtils.show(AboutActivity.this, getString(R.string.app_auth_version_to_demo));
                    Logger.log("切换成demo版本模式");
                }
                // Card data is reloaded and polling restarted under the new mode. A failure here
                // is only printed, and the main screen is still opened and this one finished.
                try {
					BluetoothAplication.getInstance().getBluetoothService().loadCardData();
					BluetoothAplication.getInstance().getBluetoothService().startPolling();
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(BluetoothMainActivity.class);
				this.finish();
	        }
	    }else {
			tapCount=1;
			tapTimes=new long[maxTapCount];
	    }
	}

	/**
	 * Parses the string in base 16 with BigInteger, so any length fits. Non-hex characters throw
	 * NumberFormatException.
	 */
	public static String hexToDecimal(String hexString) {
	    BigInteger decimal = new BigInteger(hexString, 16);
	    return decimal.toString(10);
	}
	
	/**
	 * Sends the zip written by exportLogs as a file Uri stream, with a fixed recipient and
	 * subject, through a chooser.
	 */
	private void shareLog() {
		
		Intent intent=new Intent(Intent.ACTION_SEND);
		File targetFile = new File(cacheDir, "BTCardLog.zip");
		String[] email = {"help@vendor.example"};	
		intent.putExtra(Intent.EXTRA_EMAIL, email); 
		intent.putExtra(Intent.EXTRA_SUBJECT,"BTCard Log");
		intent.setType("application/octet-stream");
		
		Uri shortFileUrl = Uri.fromFile(targetFile);
		intent.putExtra(Intent.EXTRA_STREAM, shortFileUrl);
		startActivity(Intent.createChooser(intent, "Mail Chooser"));
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The saved language, defaulting to AppConfig.chinaCountry, is reapplied on every resume.
		String language=Prefs.getStringWithDefault(AppConfig.languageKey, AppConfig.chinaCountry);
		setLocale(language);
	}
	@Override
	public void onClick(View v) {
		// Only the title bar's back container uses this listener, so any click here closes the
		// screen.
		this.finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		titleBar.release();
	} 

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both rows share tapTimes and tapCount, so taps that alternate between them count toward
		// one run.
		if(position==1){
			handleSecretTap();
		}else if(position==0){
			//隐藏导出log
			System.arraycopy(tapTimes,1,tapTimes,0,tapTimes.length-1);//左移一位
			tapTimes[tapTimes.length-1]= SystemClock.uptimeMillis();//记录click的时间
			if(tapTimes[(tapTimes.length-tapCount)]>=SystemClock.uptimeMillis()-500*tapCount){//检查最近tapCount次点击是否在tapCount*500ms内
				if(tapCount>5&&tapCount<maxTapCount){
					ToastUtils.show(this, String.format(getString(R.string.click_times), tapCount));
				}
				tapCount++;
				if(tapTimes[0]>=SystemClock.uptimeMillis()-5000){//检查最近10次点击是否在5s内
					ToastUtils.cancel();
					tapCount=1;
					tapTimes=new long[maxTapCount];
					int i =0;
					// Keeps the first three files in the order listFilesSortedByTime returns them
					// and deletes the rest before zipping.
					for (File file : DeviceUtils.listFilesSortedByTime(logPath)) {
						i++;
						if(i>3){
							file.delete();
						}
					}
					exportLogs();
				}
			}else {
				tapCount=1;
				tapTimes=new long[maxTapCount];
			}
		}
	}
	private void exportLogs(){
		try {
			// A zip failure is only printed, and nothing is shared.
			DeviceUtils.zipFiles(logPath, cacheDir+File.separator + "BTCardLog" + ".zip");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		shareLog();
	}
}

/*
 * Lists the supported languages, marks the saved one with a visible image and saves a new choice
 * to preferences. refreshLanguageSelection reads the language key, defaulting to
 * AppConfig.chinaCountry, hides every marker and shows the one that matches. onClick compares the
 * tapped row with currentLanguage: the same language returns at once, while a different one is
 * saved and followed by finishAll, a marker refresh and a start of BluetoothMainActivity.
 */
package com.bluetooth.lock;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.base.customView.TitleBarView;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;
import app.config.AppConfig;

/**
 * 语言设置
 */
public class SetLanguageActivity extends ScreenStateActivity implements View.OnClickListener {
    private LinearLayout englishLayout; //英文
    private LinearLayout simplifiedChineseLayout; //简体
    private LinearLayout traditionalChineseLayout; //繁体
    private LinearLayout danskLayout; //丹麦语
    private LinearLayout deutschLayout; //德语
    private LinearLayout espanolLayout; //西班牙
    private LinearLayout francaisLayout; //法语
    private LinearLayout svenskaLayout; //瑞典
    private ImageView englishImage;  // 英文国旗
    private ImageView simplifiedChineseImage; //简体中文国旗
    private ImageView traditionalChineseImage;  // 繁体中文国旗
    private ImageView danskImage; //丹麦语
    private ImageView deutschImage; //德语
    private ImageView espanolImage; //西班牙
    private ImageView francaisImage; //法语
    private ImageView svenskaImage; // 瑞典语

    private TitleBarView titleBar; //标题栏

    /**
     * Cached copy of the saved language that onClick compares against; it is correct only after
     * refreshLanguageSelection has run, as it does at the end of initView and after each save.
     */
    private String currentLanguage = AppConfig.chinaCountry; //当前语言

    //刷新语言
    private void refreshLanguageSelection() {
        // Reads the preference again, so the cache follows what was last saved, even from another
        // screen.
        currentLanguage = Prefs.getStringWithDefault(AppConfig.languageKey, AppConfig.chinaCountry); //获取当前的语言环境
        // Every marker is hidden first, so only the one chosen below is visible afterwards.
        simplifiedChineseImage.setVisibility(View.GONE);
        traditionalChineseImage.setVisibility(View.GONE);
        danskImage.setVisibility(View.GONE);
        deutschImage.setVisibility(View.GONE);
        espanolImage.setVisibility(View.GONE);
        francaisImage.setVisibility(View.GONE);
        svenskaImage.setVisibility(View.GONE);
        englishImage.setVisibility(View.GONE);
        //选择语言
        ImageView selectedImage = currentLanguage.equals(AppConfig.chinaCountry) ? simplifiedChineseImage : currentLanguage.equals(AppConfig.taiwanCountry) ? traditionalChineseImage : currentLanguage.equals(AppConfig.danishLanguage) ? danskImage : currentLanguage.equals(AppConfig.germanLanguage) ? deutschImage : currentLanguage.equals(AppConfig.spanishLanguage) ? espanolImage : currentLanguage.equals(AppConfig.frenchLanguage) ? francaisImage : currentLanguage.equals(AppConfig.swedishLanguage) ? svenskaImage : englishImage;
        selectedImage.setVisibility(View.VISIBLE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_set_language;
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initView() {
        titleBar = TitleBarView.newInstance();

        titleBar.setTitle(this, getString(R.string.set_language)); //设置标题
        titleBar.leftContainer.setOnClickListener(this);  //返回键
        /*根据id引用组件*/
        englishLayout = findViewById(R.id.liner_english); //英文
        simplifiedChineseLayout = findViewById(R.id.liner_simplified_chinese); //简体
        traditionalChineseLayout = findViewById(R.id.liner_traditional_chinese); //繁体
        danskLayout = findViewById(R.id.liner_dansk);  //丹麦
        deutschLayout = findViewById(R.id.liner_deutsch); //德语
        espanolLayout = findViewById(R.id.liner_español); //西班牙
        francaisLayout = findViewById(R.id.liner_français); //法语
        svenskaLayout = findViewById(R.id.liner_svenska); //瑞典
        englishImage = findViewById(R.id.image_English);  //英文
        simplifiedChineseImage = findViewById(R.id.image_simplified_chinese); //简体
        traditionalChineseImage = findViewById(R.id.image_traditional_chinese);  //繁体
        englishImage = findViewById(R.id.image_English);  //英文
        danskImage = findViewById(R.id.image_dansk);  //丹麦语
        deutschImage = findViewById(R.id.image_deutsch); //德语
        espanolImage = findViewById(R.id.image_español);
        francaisImage = findViewById(R.id.image_français); //法语
        svenskaImage = findViewById(R.id.image_svenska); //瑞典语
        englishLayout.setOnClickListener(this);   //设置监听器
        simplifiedChineseLayout.setOnClickListener(this);
        traditionalChineseLayout.setOnClickListener(this);
        danskLayout.setOnClickListener(this);
        deutschLayout.setOnClickListener(this);
        espanolLayout.setOnClickListener(this);
        francaisLayout.setOnClickListener(this);
        svenskaLayout.setOnClickListener(this);

        // Runs after every image field has been looked up, because refreshLanguageSelection uses
        // each one without a null check.
        refreshLanguageSelection();
    }

    @Override
    public void onClick(View v) {
        // Stays null for back and unknown views, and both of those return before the restart steps
        // at the end.
        String countryCode = null;   //设定国家码
        switch (v.getId()) {
            case R.id.liner_simplified_chinese:  //简体中文
                // Tapping the language already in use returns early, so nothing is saved and no
                // screen is closed or started. The same pattern repeats for each language below.
                if (!currentLanguage.equals(AppConfig.chinaCountry)) {
                    countryCode = AppConfig.chinaCountry;
                    Prefs.putString(AppConfig.languageKey, countryCode);
                } else {
                    return;   //如果语言时中文就直接返回
                }
                break;

            case R.id.liner_traditional_chinese:  //繁体中文
                if (!currentLanguage.equals(AppConfig.taiwanCountry)) {
                    countryCode = AppConfig.taiwanCountry;
                    Prefs.putString(AppConfig.languageKey, countryCode);
                } else {
                    return;   //如果语言时中文就直接返回
                }
                break;
            case R.id.liner_english:   //英文
                if (!currentLanguage.equals(AppConfig.englishLanguage)) {
                    countryCode = AppConfig.englishLanguage;
                    Prefs.putString(AppConfig.languageKey, countryCode);
                } else {
                    return;
                }
                break;
            case R.id.liner_dansk:  //丹麦语
                if (!currentLanguage.equals(AppConfig.danishLanguage)) {
                    countryCode = AppConfig.danishLanguage;
                    Prefs.putString(AppConfig.languageKey, countryCode);
                } else {
                    return;
                }
                break;
            case R.id.liner_deutsch:  //德语
                if (!currentLanguage.equals(AppConfig.germanLanguage)) {
                    countryCode = AppConfig.germanLanguage;
                    Prefs.putString(AppConfig.languageKey, countryCode);
                } else {
                    return;
                }
                break;
            case R.id.liner_español:
                if (!currentLanguage.equals(AppConfig.spanishLanguage)) {
                    countryCode = AppConfig.spanishLanguage;
                    Prefs.putString(AppConfig.languageKey, countryCode);
                } else {
                    return;
                }
                break;
            case R.id.liner_français:   //法语
                if (!currentLanguage.equals(AppConfig.frenchLanguage)) {
                    countryCode = AppConfig.frenchLanguage;
                    Prefs.putString(AppConfig.languageKey, countryCode);
                } else {
                    return;
                }
                break;
            case R.id.liner_svenska:  //瑞典语
                if (!currentLanguage.equals(AppConfig.swedishLanguage)) {
                    countryCode = AppConfig.swedishLanguage;
                    Prefs.putString(AppConfig.languageKey, countryCode);
                } else {
                    return;
                }
                break;
            // Back closes only this screen and saves nothing.
            case R.id.ll_back:
                finish();
                return;
            default:
                return;
        }
        // Reached only after a new language has been saved: finishAll is called, the markers are
        // refreshed from the new value, and BluetoothMainActivity is started.
        finishAll();
        refreshLanguageSelection();
        startActivity(BluetoothMainActivity.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        titleBar.release();
    }
}

/*
 * Holds string keys and string values as public static fields, plus two public static boolean
 * flags. None is final, so an assignment anywhere changes the value every later reader sees, and
 * each key's text, not the field name, is what a lookup uses, so its spelling must be kept
 * exactly.
 */
package app.prefs;

public class PrefKeys {
    /**
     * Base key; the near, middle and far keys below extend the same stem with suffixes.
     */
    public static String rssiKey = "rssi";

    public static String rssiNearKey = "rssi_near";
    public static String rssiMiddleKey = "rssi_middle";
    public static String rssiFarKey = "rssi_far";

    /**
     * The set-off keys follow the same near, middle and far pattern with a set_off_ prefix.
     */
    public static String setOffRssiKey = "set_off_rssi";
    public static String setOffRssiNearKey = "set_off_rssi_near";
    public static String setOffRssiMiddleKey = "set_off_rssi_middle";
    public static String setOffRssiFarKey = "set_off_rssi_far";

    public static String sensorKey = "sensor";

    /**
     * The weakest signal (dBm) a reader may have and still be chosen.
     */
    public static String rssiLimitKey = "rssi_limit";
    public static String notifyKey = "notify";
    /**
     * Three four-character string codes kept as text; compare them with equals, not ==.
     */
    public static String codeOne = "3230";
    public static String codeTwo = "3130";
    public static String codeThree = "3030";

    /**
     * Defaults to true, while resultShown below defaults to false.
     */
    public static boolean multiReadEnabled = true;
    public static String powerSaveKey = "power_save";

    public static String sdkVersionInfoKey = "SDK_VERSION_INFO";

    public static String initSpecialKey = "IS_INIT_SPECIAL";
    public static String serviceKey = "SERVICE";
    /**
     * These two are values rather than keys; as Strings they must be compared with equals.
     */
    public static String zeroValue = "0";
    public static String noneValue = "-1";
    public static String runKey = "run";
    public static String runBackKey = "run_back";
    public static String scanDeviceKey = "scanDevice";
    public static String initDemoTokenKey = "init_demo_tonken";

    public static String phoneCodeKey = "PHONECODE_RR";
    public static String sendSmsFlagKey = "SEND_SMS_FLAG";
    public static String smsNumberKey = "SMS_NUMBE";

    public static String smsDataKey = "SMS_DATA";
    public static String accessLogKey = "ACCESS_LOG";
    public static String initStartTimeKey = "INIT_START_TIME";
    public static String tokenEnableStartKey = "TOKEN_ENABLE_START_TIME";
    public static String tokenEnableEndKey = "TOKEN_ENABLE_END_TIME";
    public static String readerUnlimitedKey = "Reader_Setting_Unlimited";
    public static String tokenStartUnlimitedKey = "Token_Start_Unlimited";
    public static String tokenEndUnlimitedKey = "Token_End_Unlimited";
    public static String cloudPasswordKey = "Cloud_Basic_Auth_Password";
    public static String cloudActivationCodeKey = "cloud_activation_code";
    public static String cloudBtanKey = "cloud_btan";

    public static String inSwipedFlagKey = "IN_SWIPTED_FLAG";
    public static String antipassbackKey = "ANTIPASSBACK";
    public static String swipeCountKey = "swipe_count";
    /**
     * Mutable static state shared by every user of the class in the process, changed only by
     * assignment.
     */
    public static boolean resultShown = false;

    public static String runNormalBaseKey = "run_normal_base";
    public static String initTimesKey = "init_times";
    public static String primaryListModeKey = "primary_list_mode";
    public static String phoneCodeListKey = "PHONECODE_LIST";
}

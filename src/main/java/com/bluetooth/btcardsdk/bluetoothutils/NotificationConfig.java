/*
 * Process-wide holder of notification settings: the status value used as the icon resource id, the
 * info text used as the title, and the message texts. The private constructor fills in built-in
 * defaults, and getInstance creates the single instance on first use. Plain getters and setters
 * read and replace each value with no checks, so null is accepted. ConnectionHelper copies these
 * values when it is constructed, so setters must run before that.
 */
package com.bluetooth.btcardsdk.bluetoothutils;

public class NotificationConfig {
    private static NotificationConfig instance;
    private String punchSuccessMsg;
    private String swipeFailMsg;
    private String authSuccessMsg;
    private String mismatchMsg;
    private String noResponseMsg;
    private String info;
    private String cancelFailMsg;
    private String cancelSuccessMsg;
    private String notInitMsg;
    private String noCompilerMsg;
    private String forbiddenMsg;
    private String forbiddenRangeMsg;
    /**
     * The default of -1 stands for no configured icon. ConnectionHelper passes this value straight
     * to setSmallIcon.
     */
    private int status;

    private NotificationConfig() {
        status                 = -1;
        // Empty by default, so notifications have an empty title until setInfo is called.
        info                   = "";
        punchSuccessMsg        = "打卡成功!";
        swipeFailMsg           = "刷卡失败!";
        authSuccessMsg         = "授权成功!";
        mismatchMsg            = "数据不匹配，请联系管理员!";
        noResponseMsg          = "无响应，请联系管理员!";
        cancelSuccessMsg       = "注销成功!";
        cancelFailMsg          = "注销失败";
        noCompilerMsg          = "没发现编译器!";
        forbiddenMsg           = "没发现门禁!";
        forbiddenRangeMsg      = "已经在门禁范围内刷过卡了!";
        notInitMsg             = "还没初始化!";
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public synchronized static NotificationConfig getInstance() {
        if (instance == null) {
            instance = new NotificationConfig();
        }
        return instance;
    }

    public String getCancelFailMsg() {
        return cancelFailMsg;
    }

    public String getCancelSuccessMsg() {
        return cancelSuccessMsg;
    }

    public String getNotInitMsg() {
        return notInitMsg;
    }

    public String getForbiddenMsg() {
        return forbiddenMsg;
    }

    public String getNoCompilerMsg() {
        return noCompilerMsg;
    }

    public String getSwipeFailMsg() {
        return swipeFailMsg;
    }

    public String getPunchSuccessMsg() {
        return punchSuccessMsg;
    }

    public String getInfo() {
        return info;
    }

    public String getForbiddenRangeMsg() {
        return forbiddenRangeMsg;
    }

    public String getMismatchMsg() {
        return mismatchMsg;
    }

    public String getNoResponseMsg() {
        return noResponseMsg;
    }

    public String getAuthSuccessMsg() {
        return authSuccessMsg;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Each setter replaces only the stored reference here. A ConnectionHelper built earlier keeps
     * the texts it copied.
     */
    public void setCancelFailMsg(String cancelFailMsg) {
        this.cancelFailMsg = cancelFailMsg;
    }

    public void setCancelSuccessMsg(String cancelSuccessMsg) {
        this.cancelSuccessMsg = cancelSuccessMsg;
    }

    public void setNotInitMsg(String notInitMsg) {
        this.notInitMsg = notInitMsg;
    }

    public void setForbiddenMsg(String forbiddenMsg) {
        this.forbiddenMsg = forbiddenMsg;
    }

    public void setNoCompilerMsg(String noCompilerMsg) {
        this.noCompilerMsg = noCompilerMsg;
    }

    public void setSwipeFailMsg(String swipeFailMsg) {
        this.swipeFailMsg = swipeFailMsg;
    }

    public void setPunchSuccessMsg(String punchSuccessMsg) {
        this.punchSuccessMsg = punchSuccessMsg;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setForbiddenRangeMsg(String forbiddenRangeMsg) {
        this.forbiddenRangeMsg = forbiddenRangeMsg;
    }

    public void setMismatchMsg(String mismatchMsg) {
        this.mismatchMsg = mismatchMsg;
    }

    public void setNoResponseMsg(String noResponseMsg) {
        this.noResponseMsg = noResponseMsg;
    }

    public void setAuthSuccessMsg(String authSuccessMsg) {
        this.authSuccessMsg = authSuccessMsg;
    }

    /**
     * This needs a drawable resource id before a ConnectionHelper is created, because it becomes
     * that helper's small icon.
     */
    public void setStatus(int status) {
        this.status = status;
    }
}

/*
 * Holds the app's shared constants: tool names and a JSON list of tool entries, key strings, ad
 * placement IDs, the server endpoint with its request types, and user-facing error messages.
 * HttpManager reads HTTP.URL, HTTP.RESULT and the ERROR texts when it posts requests and decodes
 * replies.
 */
package me.tormevel.oneplustoolbox;

/**
 * 数据常量表
 */
public class Constant
{

    /**
     * JSON array of tool entries, each with an info description and a name; its single entry's
     * name equals NetSpeed.
     */
    public static final String DefaultTool = "[{\"info\":\"状态栏和悬浮窗网速监控\",\"name\":\"网速监控\"}]";
    /**
     * Superset of DefaultTool: the same entry plus one whose name equals PowerSave;
     * BluetoothCharge and NetCount have no entry here.
     */
    public static final String AllTool = "[{\"info\":\"状态栏和悬浮窗网速监控\",\"name\":\"网速监控\"},{\"info\":\"智能设置手机实现省电\",\"name\":\"智能省电\"}]";
    public static final String NetSpeed = "网速监控";
    public static final String BluetoothCharge = "蓝牙电量";
    public static final String PowerSave = "智能省电";
    public static final String NetCount = "流量统计";
    public static final String SimpleMode = "simpleMode";
    public static final String UpdateDay = "updateDay";
    public static final String OpenNetSpeed = "openNetSpeed";
    public static final String OpenPowerSave = "openPowerSave";

    public static final int noNewVersion = 2;
    public static final int hasNewVersion = 0;

    public static class AD
    {
        public static final String APPID = "YOUR_APP_ID";
        public static final String APPWallPosID = "0";
        public static final String BannerPosID = "0";
        public static final String InterteristalPosID = "0";
        public static final String NativeVideoPosID = "0";
        public static final String NativePosID = "0";
        public static final String SplashPosID = "YOUR_SPLASH_POS_ID";
        public static final String GridAppWallPosID = "0";
    }

    public static class HTTP
    {
        /**
         * Not final, so it can be reassigned at runtime; HttpManager copies it into an instance
         * field on construction, so a later change reaches only managers created afterwards.
         */
        public static String URL = "http://toolbox.example:8080/ToolBox/MainServelet";
        /**
         * Name of the response header whose value doPost checks for success or an error_N code.
         */
        public static String RESULT = "result";

        public static class TRANSTYPE
        {
            /**
             * Each value is sent in the transType request header of a POST.
             */
            public static final String LOGIN = "login";
            public static final String REGISTER = "register";
            public static final String CHECK_UPDATE = "checkUpdate";
            public static final String PUT_STEP_INFO = "putStepInfo";
            public static final String GET_STEP_INFO = "getStepInfo";
            public static final String PUT_NEED_STEP_INFO = "putNeedStepInfo";
            public static final String GET_NEED_STEP_APP = "getNeedStepApp";
            public static final String GET_NEED_OPERATION = "getNeedOperation";
            public static final String PUT_NEED_OPERATION = "putNeedOperation";
            public static final String UPDATE_HOT = "updateHot";
        }
    }

    public static class ERROR
    {
        /**
         * doPost shows these when the result header is error_1 through error_8.
         */
        public static String error_1 = "未查询（或更新）到数据";
        public static String error_2 = "密码错误";
        public static String error_3 = "账户被冻结";
        public static String error_4 = "用户名错误";
        public static String error_5 = "用户名已经被注册";
        public static String error_6 = "注册失败";
        public static String error_7 = "更新失败";
        public static String error_8 = "获取配置信息失败";
    }

    public static final String ForWhat = "forWhat";
}

/*
 * Holds the Umeng push key and secret and the Xiaomi and OPPO app credentials as static string
 * constants; MainApplication passes UMENG_APP_KEY to Umeng pre-initialisation.
 */
package cn.valririo.xundian;

public class AppConfig {
    public static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
    public static final String UMENG_MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET";
    public static final String XIAOMI_ID = "YOUR_XIAOMI_APP_ID";
    public static final String XIAOMI_KEY = "YOUR_XIAOMI_APP_KEY";
    public static final String OPPO_KEY = "YOUR_OPPO_APP_KEY";
    public static final String OPPO_SECRET = "YOUR_OPPO_APP_SECRET";
}

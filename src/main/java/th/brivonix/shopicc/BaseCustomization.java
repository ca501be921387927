/*
 * Collects the app's shared constants in one place: logging switches, shared-preference keys,
 * intent keys, registration status values, JSON field names, and the server URLs with their
 * sub-paths. Nothing here computes anything. Code elsewhere reads these names so that writers and
 * readers of the same preference, extra or JSON field agree on one string.
 */
package th.brivonix.shopicc;

public class BaseCustomization {

    /**
     * All six switches are compile-time constants set to true. Setting one to false lets the
     * compiler drop any code guarded by it.
     */
    public static final boolean LOGD = true;
    public static final boolean LOGE = true;
    public static final boolean LOGI = true;
    public static final boolean LOGW = true;
    public static final boolean LOGV = true;
    public static final boolean GOLBAL_LOG = true;

    public static final int NOTIFICATION_ID = 1212312121;
    /**
     * Preferences are stored under the string value, not the constant name. Changing a value
     * leaves data saved under the old key unreadable. Some values differ from their names, e.g.
     * PREF_KEY_IS_ALREADY_REGISTER maps to "pref_is_first_register".
     */
    public static final String PREF_KEY_IS_ALREADY_REGISTER = "pref_is_first_register";
    public static final String PREF_KEY_IS_ALREADY_WEBVIEW = "pref_is_first_webview";
    public static final String PREF_KEY_GCM_APP_VERSION = "app_version";
    public static final String PREF_KEY_GCM_REGISTER_ID = "pref_key_GCM_register_id";
    public static final String PREF_KEY_DEVICEID = "pref_key_device_id";
    public static final String PREF_KEY_SERVER_URL = "pref_server_url";
    public static final String PREF_KEY_LUCKY_URL = "pref_lucky_url";
    public static final String PREF_KEY_USER_NAME = "pref_user_name";
    public static final String PREF_KEY_USER_LASTNAME= "pref_user_lastname";
    public static final String PREF_KEY_USER_EMAIL = "pref_user_email";
    public static final String PREF_KEY_USER_PHONE = "pref_user_phone";
    public static final String PREF_KEY_USER_SEX = "pref_user_sex";
    public static final String PREF_KEY_USER_BIRH_YEAR = "pref_user_birth_year";
    public static final String PREF_KEY_USER_BIRH_MONTH = "pref_user_birth_month";
    public static final String PREF_KEY_USER_BIRH_DAY = "pref_user_birth_day";
    public static final String PREF_KEY_USER_HISHER_ID = "pref_user_hisher_id";
    /**
     * The value saved under this key is meant to be one of the REGISTER_STATUS strings below.
     */
    public static final String PREF_KEY_REGISTER_STATUS = "pref_register_status";


    /**
     * These strings identify an intent request and its extras. Sender and receiver must use the
     * same constant for the extra to be found.
     */
    public static final String INTENT_REQUEST_REFRESH_VIEW = "intent_refresh_view";
    public static final String INTENT_KEY_INDEX = "intent_key_index";
    public static final String INTENT_KEY_COUPON = "intent_key_coupon";

    /**
     * The statuses are strings, so they must be compared with equals rather than parsed or
     * compared as numbers.
     */
    public static final String REGISTER_STATUS_WAITING_CONFIRM_EMAIL = "1";
    public static final String REGISTER_STATUS_SUCCESS = "2";

    //GCM
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    //JSON Parameter
    public static final String JSON_KEY_REGISTER_STATUS = "status";

    /**
     * These must match the server's JSON field names exactly, including case, or lookups will miss
     * the field.
     */
    public static final String JSON_KEY_COUPONS = "coupons";
    public static final String JSON_KEY_TITLE = "title";
    public static final String JSON_KEY_DETAIL = "detail";
    public static final String JSON_KEY_DATE = "date";
    public static final String JSON_KEY_EXPIRE = "expire";
    public static final String JSON_KEY_UNID = "unid";
    public static final String JSON_KEY_OFFER = "offer";
    public static final String JSON_KEY_USED = "used";
    public static final String JSON_KEY_COUPONUSED = "couponused";
    public static final String JSON_KEY_COUPONUSED_WHO = "who";
    public static final String JSON_KEY_COUPONUSED_CODENO = "codeno";
    public static final String JSON_KEY_COUPONUSED_PLACE = "place";
    public static final String JSON_KEY_IMAGEPATH = "imagepath";
    public static final String JSON_KEY_TIMEUSE = "timeuse";
    public static final String JSON_KEY_LUCKYURL = "luckyurl";

    /**
     * Field names for the result code and its message text in server responses.
     */
    public static final String JSON_KEY_CODE = "code";
    public static final String JSON_KEY_CODEMESSAGE = "codemessage";


    /**
     * The base URL ends in a slash and the sub-paths below have no leading slash. Joining
     * SERVER_URL + SERVER_REQUEST_SUB_URL + key yields ".../servlet/iccregister?key=" followed by
     * the key.
     */
    public static final String SERVER_URL = "http://promo-server.example/";
    public static final String SERVER_LUCKY_URL = "http://promo-server.example/Promotion.nsf/prizelist.xsp";

    public static final String LUCKY_INFORMATION_URL = "http://promo-server.example/icc/Promotion.nsf/luckydrawinfo.xsp";
    public static final String AWARDS_INFORMATION_URL = "http://promo-server.example/icc/Promotion.nsf/awardinfo.xsp";
    /**
     * Each controller URL holds one %s and is meant for String.format with a device value. For
     * example, format with "abc" ends in "device=abc".
     */
    public static final String LUCKY_CONTROLLER_URL = "http://promo-server.example/icc/Promotion.nsf/m_event.xsp?device=%s";
    public static final String AWARDS_CONTROLLER_URL = "http://promo-server.example/icc/Promotion.nsf/m_award.xsp?device=%s";


    /**
     * Each sub-path ends in an open query parameter ("key=" or "deviceid="), so the value is
     * appended directly after it.
     */
    public static final String SERVER_REQUEST_SUB_URL = "servlet/iccregister?key=";
    public static final String SERVER_REQUEST_SUB_COUPON_URL = "servlet/icccoupon?key=";
    public static final String SERVER_REQUEST_SUB_CHECK_UPDATE = "servlet/icccheckupdate?deviceid=";


}

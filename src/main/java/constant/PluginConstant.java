/*
 * Application-wide settings held as static fields: the localhost address, port and link, window
 * size, the date pattern, UI and dialog texts, and numeric or string codes for PDF checks,
 * certificate types, OCSP states and request or action types. Most fields are public static but
 * not final, so any code may reassign them at run time; only the PDF codes are compile-time
 * constants.
 */
package constant;

public class PluginConstant {

    //NETWORK CONSTANTS ************************************************************************************************
    public static String IP_LOCALHOST = "127.0.0.1";
    /**
     * The IPv6 loopback address written in full, uncompressed form.
     */
    public static String REMOTE_ADDR_LOCALHOST = "0:0:0:0:0:0:0:1";
    public static String PORT_LOCALHOST = "18860"; //default

    /**
     * The port is written into this literal separately, so changing PORT_LOCALHOST leaves this
     * link on 18860.
     */
    public static String LINK_LOCALHOST = "http://localhost:18860"; //default
    public static String RUN_FILE = "ViettelExtendUsbTokenCust.exe";
    //PLUGIN UI CONSTANTS **********************************************************************************************

    public static double APP_SIZE_WIDTH = 800;
    public static double APP_SIZE_HEIGHT = 650;
    /**
     * Date pattern with a 24-hour clock; CertInfo formats certificate validity with it, so a date
     * renders like 2019/01/31 14:05:00.
     */
    public static String FORMAT_DATE_TIME = "yyyy/MM/dd HH:mm:ss";
    public static boolean IS_TRIAL = false;
    public static String NOTIFY_TRIAL_VERSION = "Đây là phiên bản dùng thử! Vui lòng liên hệ nhà cung cấp để sử dụng bản chính thức! Chân thành cảm ơn!\nThis is the TRIAL version! Please contact The Supplier to use the OFFICIAL Version of Plugin! Sincere Thanks!";

    public static String APP_NAME = "Example-CA Pro";
    public static String PROCESS_NAME = "ViettelCAPro";
    /**
     * These three texts are built once, when the class is initialized, so a later change to
     * APP_NAME does not reach them.
     */
    public static String NOTIFY_WHEN_OPEN_APP = "Welcome to " + APP_NAME;
    public static String NOTIFY_WHEN_OPEN_APP_TRIAL = "Welcome to TRIAL Version of " + APP_NAME;
    public static String NOTIFY_WHEN_HIDE_APP = "Click the icon to open the " + APP_NAME;

    public static String ICON_FILE = "icon.ico";
    public static String APP_SETTING_FIELD_PORT_LIST = "portList";
    public static String APP_SETTING_FIELD_PORT_HTTPS_LIST = "portHttpsList";

    public static String MENU_OPEN_CONTROL_PANEL = "Open";
    public static String MENU_SHUTDOWN_PLUGIN = "Shutdown";

    public static String AUTHOR_TITLE_LABEL = "Author";
    public static String AUTHOR_LABEL = "Example-CA";
    public static String COMPANY ="Example Group";
    public static String HOME_PAGE_TITLE_LABEL = "Home";
    public static String HOME_PAGE_LABEL = "example-ca.example";
    public static String COPY_RIGHTS_LABEL = "© 2019 Example-CA - All rights reserved.";
    public static String VERSION_TITLE_LABEL = "Version";
    public static String VERSION_LABEL = "1.0.0";
    public static String EMAIL = "support@example-ca.example";

    public static String MESSAGE_APP_START_FAIL = "Phần mềm khởi động không thành công.";
    public static String MESSAGE_CONFIG_NOT_SUCCESS = "Cài đặt Plugin không thành công!";
    public static String MESSAGE_START_FAIL_BY_ONE_INSTANCE_APP_RUNNING = "Phát hiện một chương trình Example-CA Pro đang chạy!";
    public static String MESSAGE_START_FAIL_BY_PORT_OPENNING = "Phát hiện một chương trìng đang sử dụng cổng kết nối của chương trình!";
    public static String MESSAGE_CONFIRM_SHUTDOWN_PLUGIN = "Bạn muốn tắt Example-CA Pro?";

    /**
     * These six codes are final ints from -1 to 4, so they can serve as switch case labels, which
     * the non-final fields below cannot.
     */
    public static final int IS_NOT_EXIST_PDF = -1;
    public static final int IS_NOT_FILE_PDF = 0;
    public static final int IS_FILE_FULL_PERMISSION_PDF = 1;
    public static final int IS_ERROR_READ_PDF = 2;
    public static final int IS_FILE_PASSWORDED_PDF = 3;
    public static final int IS_FILE_PROTECTED_PDF = 4;

    /**
     * The type, status and request codes are boxed Longs, so compare them with equals; == only
     * works here because Long.valueOf caches small values.
     */
    public static Long TYPE_ORG = 1L;
    public static Long TYPE_PER = 2L;
    
    public static Long STATUS_OCSP_NON_CHECK = 1L;// 1: cert chưa check,
    public static Long STATUS_OCSP_GOOD = 2L;//2: cert GOOD,
    public static Long STATUS_OCSP_REVOKED_OR_SUSPENDED = 3L;//3: cert thu hồi hoặc treo
    public static Long STATUS_OCSP_UNKNOWN = 4L;// 4: cert ko xác định đc

    /**
     * Client types are String codes, unlike the Long codes around them, so compare them against
     * strings and not against numbers.
     */
    public static String CLIENT_TYPE_AM = "1";//client truc tiep
    public static String CLIENT_TYPE_CUST = "2";//client mang ra tinh toan
    
    public static Long REQUEST_TYPE_EXTEND = 2L; //extend
    
    public static Long EQUIPMENT_TYPE_USB_TOKEN = 1L; //USB_TOKEN
    
    public static Long TEL_SERVICE_ID = 7L;
    
    /**
     * New and extend actions have two encodings: the three-digit codes here and the one-digit
     * codes below. Both use 1 for new and 2 for extend, matching REQUEST_TYPE_EXTEND.
     */
    public static String ACTION_CODE_EXTEND = "002" ;
    public static String ACTION_CODE_NEW = "001" ;
    
    public static String ACTION_CODE_EXTEND_DIGITAL = "2" ;
    public static String ACTION_CODE_NEW_DIGITAL = "1" ;
    
    public static String SERVICE_CODE_CA = "CA" ;

}

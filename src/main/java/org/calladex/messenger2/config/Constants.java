/*
 * Gathers app-wide fixed values: activity request codes, server endpoints, share-link templates,
 * preference and notification keys, formatting markers and payment modes. Every server, media,
 * default-image and tracking URI is built from a base returned by host, so each derived field is
 * computed when the class initialises instead of being inlined as a compile-time constant. Several
 * strings are templates that are filled by replacing angle-bracket tokens such as <mediaObjectId>
 * or <postTxt>, as COMMUNITY_DEFAULT_COVER_IMAGE does below. The templates ending in "url=" take
 * their value appended.
 */
package org.calladex.messenger2.config;

public final class Constants {

    /**
     * The request codes here and below (23, 101, 102 and 2053) are all different, so a single
     * result or permission handler can tell which request came back.
     */
    public static final int UPDATE_REQUEST_CODE = 23;
    public static final int FILE_PICKER_REQUEST_CODE = 102;
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 101;

    /* Logs Switch */
    public static final boolean LOGS_ENABLED = true;

    public static final String APP_VERSION = "MessengerAndroidApp/5.14.17";


    public static final int MATOMO_SITE_ID  = 2;

    /* Google Signup result code */
    public static final int SIGNUP_GOOGLE_REQUEST_CODE = 2053;

    /* Tag */
    public static final String TAG = "messenger/chat";


    /** Image thumbnail sizes */
    public static final String USER_IMG_THUMBNAIL_SIZE = "100x100";
    /**
     * These sizes share the WxH form that the <dimens> token of THUMBNAIL_MEDIA_URI takes; for
     * example, 360x200 produces a path ending in /resize/360x200.
     */
    public static final String COMMUNITY_IMG_THUMBNAIL_SIZE = "100x100";
    public static final String FEED_IMAGE_THUMBNAIL_SIZE = "360x200";
    public static final String ACCOUNT_IMG_THUMBNAIL_SIZE = "100x100";
    public static final String PROFILE_IMG_THUMBNAIL_SIZE = "100x100";


    /** API BASE URI and share links */
    public static final String API_BASE_URI = host("https://api.service.example");
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    /**
     * Joined with FACEBOOK_APP_ID when the class loads; <url>, <postTxt> and <postId> stay in as
     * tokens to be replaced for each post.
     */
    public static final String FACEBOOK_URL = "https://www.facebook.com/dialog/share?href=<url>&app_id=" + FACEBOOK_APP_ID + "&quote=<postTxt>&redirect_uri=https://www.service.example/posts/<postId>";
    public static final String PINTEREST_URL = "https://in.pinterest.com/pin/create/button/?url=<permalink>&description=<postTxt>&media=<imageUrl>";
    public static final String TWITTER_URL = "https://twitter.com/intent/tweet?url=";
    public static final String TELEGRAM_URL = "https://telegram.me/share/url?url=<url>text=<postTxt>";
    public static final String LINKEDIN_URL = "https://www.linkedin.com/sharing/share-offsite/?url=";

    /** REST uri to save media  */
    public static final String MEDIA_UPLOAD_URI = API_BASE_URI + "/media_objects";

    /** REST uri to get media  */
    public static final String MEDIA_URI = API_BASE_URI + "/media_objects/file/<mediaObjectId>";

    /** REST uri to get thumbnail media  */
    public static final String THUMBNAIL_MEDIA_URI = API_BASE_URI + "/media_objects/file/<mediaObjectId>/resize/<dimens>";

    /** REST uri to get POST SHARE media  */
    public static final String POST_SHARE_IMAGE_URI = API_BASE_URI + "/media_objects/post/<postId>";

    /** end point to save device token  */
    public static final String SAVE_DEVICE_TOKEN_URI = API_BASE_URI + "/users/save_device_token";
    /** REST uri to get notification details by id  */
    public static final String GET_NOTIFICATION_BY_ID_URI = API_BASE_URI + "/notifications/get_notification_by_id";


    /**
     * The socket base is the API base itself, and each namespace below adds one path segment to
     * it, so SOCKET_CHAT_URI is API_BASE_URI plus "/chat". These values are fixed when Constants
     * loads, so they follow the calladex.api.base property as it stood at that moment.
     */
    public static final String SOCKET_URI = API_BASE_URI;

    public static final String SOCKET_USERS_URI = API_BASE_URI + "/users";

    public static final String SOCKET_AUTH_URI = API_BASE_URI + "/auth";

    public static final String SOCKET_NOTIFICATIONS_URI = API_BASE_URI + "/notifications";

    public static final String SOCKET_CHAT_URI = API_BASE_URI + "/chat";

    public static final String SOCKET_MESSAGES_URI = API_BASE_URI + "/messages";

    public static final String SOCKET_COMMUNITIES_URI = API_BASE_URI + "/communities";

    public static final String SOCKET_TAGS_URI = API_BASE_URI + "/tags";

    public static final String SOCKET_POSTS_URI = API_BASE_URI + "/posts";

    public static final String SOCKET_MEDIA_URI = API_BASE_URI + "/media";

    public static final String GET_NOTIFICATION_BY_MESSAGE_ID_URI = API_BASE_URI + "/chat_messages/get_chat_message_by_id";

    public static final String NOTIFICATIONS_REFRESH_DT = "last_notifications_refresh_dt";


    /**
     * MyApplication saves and restores the user and session JSON in default preferences under
     * these keys. Renaming either key hides an already saved login from the next restore.
     */
    public static final String USER_DATA_KEY = "user_data";
    public static final String USER_SESSION_DATA_KEY = "user_session_data";


    public static final String USER_DEFAULT_IMAGE = host("https://static.service.example") + "/img/default-user.png";
    public static final String COMMUNITY_DEFAULT_IMAGE = host("https://static.service.example") + "/img/default-community.png";
    /**
     * replaceAll treats its first argument as a regular expression, but <mediaObjectId> contains
     * no metacharacters. It therefore matches literally, and the id takes the token's place in
     * MEDIA_URI.
     */
    public static final String COMMUNITY_DEFAULT_COVER_IMAGE = Constants.MEDIA_URI
            .replaceAll("<mediaObjectId>", "5ffc81d69ccdfd30ee909e02");
    public static final String PROGRAM_DEFAULT_IMAGE = host("https://static.service.example") + "/img/default-program.png";

    public static final int SHORTCUT_BROADCAST_REQUEST_CODE = 0;

    /**
     * Uses date-format pattern letters as in SimpleDateFormat: HH is the 24-hour hour, MM the
     * month and mm the minutes.
     */
    public static final String DT_FORMAT_IN = "yyyy-MM-dd HH:mm:ss";
    public static final String DT_FORMAT_OUT = "";

    public static final int PAGING_LIMIT_HOME_FEED = 10;
    public static final int PAGING_LIMIT = 20;

    /**
     * The platform replaces a posted notification when a new one uses the same id, and it keeps
     * each channel's settings under its id. These values should therefore stay stable across
     * releases.
     */
    public static final int NOTIFICATION_ID = 201;
    public static final String DEFAULT_CHANNEL_ID = "paper_town_notifications_default";
    public static final String HEARTBEAT_INTENT_FILTER = "heartbeat_filter";
    public static final String SERVICE_NOTIFICATION_INTENT_KEY = "noitification_service_intent";
    public static final String STICKY_NOTIFICATION_INTENT_KEY = "noitification_service_intent_key";
    public static final String POST_NOTIFICATION_CHANEL_ID = "post_notification_chanel";

    /** Reaction Constants */
    public static final String REACTION_LIKE = "like";
    public static final String REACTION_DISLIKE = "dislike";
    public static final String REACTION_REPLY = "reply";
    public static final String REACTION_SHARE = "share";

    public static final String UNABLE_TO_REACH_STR = "We are unable to reach your device. Please check internet connection.";

    /**
     * Each formatting style pairs an int code from 601 to 609 with its marker text, and no code
     * repeats, so a switch on the code can pick exactly one marker.
     */
    public static final int BOLD = 603;
    public static final String BOLD_STRING = "**";
    public static final int ITALIC = 604;
    public static final String ITALIC_STRING = "_";
    public static final int CODE = 606;
    public static final String CODE_STRING = "`";

    public static final int BLOCKQUOTE = 608;
    public static final String BLOCKQUOTE_STRING = "> ";
    public static final int BULLETS = 607;
    public static final String BULLETS_STRING = "- ";
    public static final int HEADING1 = 601;
    public static final String HEADING1_STRING = "# ";
    public static final int HEADING2 = 602;
    public static final String HEADING2_STRING = "## ";
    public static final int UNDERLINE = 609;
    public static final String UNDERLINE_STRING = "> ";

    public static final String USER_DEFAULT_NAME = "Anonymous";
    public static final String COMMUNITY_DEFAULT_NAME = "Unnamed Community";
    public static final String MESSAGE_DEFAULT_PREVIEW = "New Message";

    public static final String APP_NAME = "Messenger";
    public static final String JOIN_TOWN = "Join Town";

    public static final String PAPERTOWN_WEB_URL = "https://www.service.example";
    public static final String PAPERTOWN_TERMS_LINK = "https://www.service.example/terms";
    public static final String PAPERTOWN_PRIVACY_LINK = "https://www.service.example/privacy";
    public static final String CREATE_COMMUNITY_LINK = "https://www.service.example/create-community";
    public static final String ENROLL_NOW_CTA = "ENROLL NOW";
    public static final String RZP_PAYMENT_LINK = "https://www.service.example/rzp-upgrade.html";
    public static final String RAZORPAY_KEY_ID = "YOUR_RAZORPAY_KEY_ID";
    public static final String CLEARBIT_LOGO_URL = "https://logo.clearbit.com/";
    public static final String PAYMENT_PREF_NAME = "payment_prefs";
    public static final String PAY_MODE_NONE = "none";
    public static final String PAY_MODE_SUBSCRIPTION_ONE_TIME = "subscription_one_time";
    public static final String PAY_MODE_PROGRAM_ORDER = "program_order";
    public static final String PAY_MODE_SUBSCRIPTION_PLAN = "subscription_plan";

    /**
     * Also goes through host, so the tracking endpoint moves with the same property as the API.
     */
    public static final String MATOMO_URL = host("https://stats.service.example") + "/matomo.php";

    /**
     * The code's own host, unless a run or a test points every socket, upload, media, default-image
     * and tracking URI above at one host with -Dcalladex.api.base=http://127.0.0.1:PORT.
     */
    private static String host(String codeHost) {
        // Each call runs inside a static initializer, so the property must be set before Constants
        // is first used; setting it later changes nothing.
        return System.getProperty("calladex.api.base", codeHost);
    }
}

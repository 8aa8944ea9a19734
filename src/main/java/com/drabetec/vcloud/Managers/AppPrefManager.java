/*
 * Static wrapper around one private SharedPreferences file, named from the package name plus
 * "_data". It stores session data, profile fields, service base URLs and UI settings under fixed
 * string keys. The reader and editor are opened lazily through AppDelegate, so no method here may
 * run before the application object is created. Every setter applies the change right after
 * writing it. Getters return a per-key default when the key is absent. The session id is also
 * cached in a static field. saveAuthData fills the URL keys after authentication, and
 * clearCurrentUserData and logout reset parts of them.
 */
package com.drabetec.vcloud.Managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.drabetec.vcloud.Models.MAuthInfoResult;
import com.drabetec.vcloud.Models.MUser;

public class AppPrefManager {
    /**
     * In-memory copy of "data_sid"; null means it has not been loaded yet, so getSID reads it from
     * preferences.
     */
    private static String SID = null;

    private static SharedPreferences pref = null;
    private static SharedPreferences.Editor prefEditor = null;

    /**
     * Both accessors are synchronized, so concurrent first calls create a single editor and
     * reader, which are then reused for the life of the process.
     */
    private static synchronized SharedPreferences.Editor getPrefEditor() {
        if (prefEditor == null)
            prefEditor = AppDelegate.getAppDelegate().getSharedPreferences(AppDelegate.getAppDelegate().getPackageName()
                    + "_data", Context.MODE_PRIVATE).edit();
        return prefEditor;
    }

    private static synchronized SharedPreferences getPref() {
        if (pref == null) {
            pref = AppDelegate.getAppDelegate().getSharedPreferences(AppDelegate.getAppDelegate().getPackageName()
                    + "_data", Context.MODE_PRIVATE);
        }
        return pref;
    }

    private static void setLong(String key, long value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after sees the new value.
        getPrefEditor().putLong(key, value);
        getPrefEditor().apply();
    }

    public static void setString(String key, String value) {
        getPrefEditor().putString(key, value);
        getPrefEditor().apply();
    }

    private static void setBool(String key, boolean value) {
        getPrefEditor().putBoolean(key, value);
        getPrefEditor().apply();
    }

    private static long getLong(String key, long value) {
        return getPref().getLong(key, value);
    }

    /**
     * One-argument getters fall back to 0 here, to false for getBool, and to null for getString.
     */
    private static long getLong(String key) {
        return getPref().getLong(key, 0);
    }

    public static String getString(String key, String value) {
        return getPref().getString(key, value);
    }

    public static String getString(String key) {
        return getPref().getString(key, null);
    }

    private static boolean getBool(String key, boolean value) {
        return getPref().getBoolean(key, value);
    }

    private static boolean getBool(String key) {
        return getPref().getBoolean(key, false);
    }

    //User
    public static void saveUserData(MUser user) {
        // Writes only the id and the two name fields; role flags such as isUserCorp are left as
        // they were.
        setString("userId", user.userId);
        setString("user_firstName", user.name);
        setString("user_lastName", user.surname);
    }

    //Webservice URL List
    public static void saveAuthData(MAuthInfoResult.MAuthInfo authKeyInfo) {
        setString("getISPUrl", authKeyInfo.ispUrl);
        // Ensures a trailing slash, so callers can append paths directly. For example "host/api"
        // is stored as "host/api/", and "host/api/" is stored unchanged. newFrontEndUrl must be
        // non-null because endsWith is called on it.
        setString("getFrontendUrl", authKeyInfo.newFrontEndUrl +
                (authKeyInfo.newFrontEndUrl.endsWith("/") ? "" : "/"));
        setString("getMobilePlayerUrl", authKeyInfo.mobilePlayerUrl);
        setString("getEcoSystemUrl", authKeyInfo.ecosystemUrl);
        setString("getEcoSystemPlayerUrl", authKeyInfo.ecosystemPlayerUrl);
        setString("getExamSystemUrl", authKeyInfo.examSystemUrl);
        setString("getReportSystemUrl", authKeyInfo.reportingSystemUrl);
        setString("getMessageSystemUrl", authKeyInfo.vMessageApiUrl);
        // Same trailing-slash rule as the frontend URL; vNotifyApiUrl must also be non-null here.
        setString("getNotificationSystemUrl", authKeyInfo.vNotifyApiUrl +
                (authKeyInfo.vNotifyApiUrl.endsWith("/") ? "" : "/"));
        setString("getBadgeSystemUrl", authKeyInfo.badgeServiceUrl);
        setString("getFileServerUrl", authKeyInfo.fileServerUrl);
        setString("getContentSystemUrl", authKeyInfo.contentSystemUrl);
        // A null notificationUrl is stored as "", so getNotificationUrl then returns "" rather
        // than null.
        setString("getNotificationUrl", authKeyInfo.notificationUrl != null ? authKeyInfo.notificationUrl
                + (authKeyInfo.notificationUrl.endsWith("/") ? "" : "/") : "");
        setString("getvcloudSiteUrl", authKeyInfo.vcloudSiteUrl);
        setString("getvcollabPlayerURL", authKeyInfo.vcollabPlayerURL);
    }

    /**
     * putString with null removes the key, so the getters below fall back to their defaults; for
     * example getFrontendUrl then returns the GlobalVariables URL. Keys not listed here, such as
     * the name fields, the ecosystem player URL, the site URL and the player path, keep their
     * values.
     */
    public static void clearCurrentUserData() {
        setString("getISPUrl", null);
        setString("getFrontendUrl", null);
        setString("getMobilePlayerUrl", null);
        setString("getEcoSystemUrl", null);
        setString("getExamSystemUrl", null);
        setString("getReportSystemUrl", null);
        setString("getMessageSystemUrl", null);
        setString("getNotificationSystemUrl", null);
        setString("getBadgeSystemUrl", null);
        setString("getFileServerUrl", null);
        setString("getContentSystemUrl", null);
        setString("getNotificationUrl", null);
        setString("getVCalendarUrl", null);
        setString("userId", null);
        setBool("isUserCorp", false);
    }

    public static String getPlayerUrl() {
        // No separator is added before "index.html", so the stored player path is expected to end
        // in "/". For example, ISP "a" and path "p/" give "a/p/index.html".
        return getISPUrl() + "/" + getString("getvcollabPlayerURL") + "index.html";
    }

    public static String getEntranceUrl() {
        // Builds site URL + "/entrance?sid=" + the session id + "&playerUrl=" + the result of
        // getPlayerUrl().
        return getString("getvcloudSiteUrl") + "/entrance" + "?sid=" + getSID() + "&playerUrl=" + getPlayerUrl();
    }

    /**
     * Same as the overload above, except that the caller supplies the player URL instead of
     * getPlayerUrl().
     */
    public static String getEntranceUrl(String playerUrl) {
        return getString("getvcloudSiteUrl") + "/entrance" + "?sid=" + getSID() + "&playerUrl=" + playerUrl;
    }


    public static String getVCloudSiteUrl() {
        return getString("getvcloudSiteUrl");
    }

    //Session
    public static void setIsUserLoggedIn(boolean value) {
        setBool("isUserLoggedIn", value);
    }

    public static boolean isUserLoggedIn() {
        return getBool("isUserLoggedIn", false);
    }

    /**
     * The cache and the preference are updated together so getSID never returns a stale id.
     * Passing null clears both, and the next getSID re-reads preferences and gets null.
     */
    public static void setSID(String sid) {
        SID = sid;
        setString("data_sid", sid);
    }

    public static String getSID() {
        if (SID == null)
            SID = getString("data_sid", null);
        return SID;
    }

    public static void setTXID(String txid) {
        setString("data_txid", txid);
    }

    public static String getTXID() {
        return getString("data_txid", null);
    }

    public static void setUsername(String username) {
        setString("username", username);
    }

    public static String getUsername() {
        return getString("username", null);
    }

    public static void setPassword(String password) {
        setString("password", password);
    }

    public static String getPassword() {
        return getString("password", null);
    }

    /**
     * Resets only the session keys: transaction id, session id, password, the login flag and the
     * default point type, and puts OBP back to 50. The username, URLs and profile fields are
     * untouched; clearCurrentUserData handles the URLs.
     */
    public static void logout() {
        AppPrefManager.setTXID(null);
        AppPrefManager.setSID(null);
        AppPrefManager.setPassword(null);
        AppPrefManager.setIsUserLoggedIn(false);
        AppPrefManager.setOBP(50);
        AppPrefManager.setUserDefaultPointTypeID(null);
    }

    public static void setSyncWithCalendar(boolean value) {
        setBool("syncWithCalendar", value);
    }

    public static boolean syncWithCalendar() {
        // Calendar sync defaults to on when the key has never been written.
        return getBool("syncWithCalendar", true);
    }

    public static void setLastCalendarSyncTime(long time) {
        setLong("lastCalendarSyncTime", time);
    }

    public static long getLastCalendarSyncTime() {
        return getLong("lastCalendarSyncTime", 0);
    }

    public static void setOBP(long obp) {
        setLong("obp", obp);
    }

    /**
     * Stored as a long and narrowed to int. The default of 50 matches the value logout writes
     * back.
     */
    public static int getOBP() {
        return (int) getLong("obp", 50);
    }

    public static void setUserDefaultPointTypeID(String pointTypeID) {
        setString("pointTypeID", pointTypeID);
    }

    public static String getUserDefaultPointTypeID() {
        return getString("pointTypeID", null);
    }

    /**
     * The value is stored under "serverTime" and used by getServerTime as an offset.
     */
    public static void setServerTimeDifference(long serverTimestamp) {
        setLong("serverTime", serverTimestamp);
    }

    public static long getServerTime() {
        // Subtracts the stored offset from the device clock. For example, a device time of
        // 1,000,000 ms with 2,000 stored gives 998,000. With nothing stored it returns the device
        // time.
        return System.currentTimeMillis() - getLong("serverTime", 0);

    }


    public static void saveTermStartDate(long date) {
        setLong("current_term_start_date", date);
    }

    public static long getTermStartDate() {
        return getLong("current_term_start_date", 0);
    }

    public static String getUserFirstName() {
        return getString("user_firstName", null);
    }

    public static String getUserLastName() {
        return getString("user_lastName", null);
    }

    public static boolean isUserCorp() {
        return getBool("isUserCorp", false);
    }

    public static boolean isUserStudent() {
        return getBool("isUserStudent", false);
    }

    public static boolean isUserTeacher() {
        return getBool("isUserTeacher", false);
    }

    public static String getUserId() {
        return getString("userId", null);
    }

    public static String getContentSystemUrl() {
        return getString("getContentSystemUrl", null);
    }

    public static String getVCalendarUrl() {
        return getString("getVCalendarUrl", null);
    }

    public static String getNotificationUrl() {
        return getString("getNotificationUrl", null);
    }

    public static String getISPUrl() {
        return getString("getISPUrl", null);
    }

    public static String getFrontendUrl() {
        String url = getString("getFrontendUrl", null);
        // A missing or empty saved URL, for example before saveAuthData or after
        // clearCurrentUserData, falls back to the GlobalVariables URL for the current environment.
        if (url == null || url.isEmpty())
            url = GlobalVariables.getFrontendUrl();
        return url;
    }

    public static String getMobilePlayerUrl() {
        Log.d("getMobilePlayerUrl", getString("getMobilePlayerUrl", ""));

        // Replaces every occurrence of the stored target with the stored replacement. When both
        // are at their "" defaults the URL comes back unchanged.
        return getString("getMobilePlayerUrl", null).replace(getQuestionPlayerUrlTarget(), getQuestionPlayerUrlReplacement());
    }

    public static String getEcoSystemUrl() {
        return getString("getEcoSystemUrl", null);
    }

    public static String getEcoSystemPlayerUrl() {
        return getString("getEcoSystemPlayerUrl", null);
    }

    public static String getExamSystemUrl() {
        return getString("getExamSystemUrl", null);
    }

    public static String getReportSystemUrl() {
        return getString("getReportSystemUrl", null);
    }

    public static String getMessageSystemUrl() {
        return getString("getMessageSystemUrl", null);
    }

    public static String getNotificationSystemUrl() {
        return getString("getNotificationSystemUrl", null);
    }

    public static String getBadgeSystemUrl() {
        return getString("getBadgeSystemUrl", null);
    }

    public static String getFileServerUrl() {
        return getString("getFileServerUrl", null);
    }

    public static void setLastCalendarSavedItems(String value) {
        setString("calendarLastSavedItems", value);
    }

    public static String getLastCalendarSavedItems() {
        return getString("calendarLastSavedItems", null);
    }

    public static String getDefaultLanguage() {
        // "tr" is the default until either setter writes a value.
        return getString("defaultLanguage", "tr");
    }

    /**
     * Maps true to "tr" and false to "en"; the String overload below stores any code as given.
     */
    public static void setDefaultLanguage(boolean isTurkish) {
        setString("defaultLanguage", isTurkish ? "tr" : "en");
    }

    public static void setDefaultLanguage(String defaultLanguage) {
        setString("defaultLanguage", defaultLanguage);
    }

    public static boolean isSubscribedToTopic(String topic) {
        // Uses one key per topic, for example topic "news" is kept under "topic-news".
        return getBool("topic-" + topic, false);
    }

    public static void setSubscribedToTopic(String topic, boolean value) {
        setBool("topic-" + topic, value);
    }

    public static String getSavedPushToken() {
        // Defaults to "" rather than null, so callers can compare against an empty string.
        return getString("pushToken", "");
    }

    public static void setSavedPushToken(String value) {
        setString("pushToken", value);
    }

    public static void setJSForNoneQuestionWebView(String value) {
        // Null or whitespace-only input is ignored, so "   " keeps the previous value. The same
        // rule applies to setReadyHtmlContentContainer.
        if (value != null && !value.trim().isEmpty())
            setString("js_for_none_question_content", value);
    }

    public static void setReadyHtmlContentContainer(String value) {
        if (value != null && !value.trim().isEmpty())
            setString("ready_html_content_container", value);
    }

    public static boolean isUserSDS() {
        return getBool("isUserSDS");
    }

    public static void setDashboardWidgetOrder(String value) {
        setString("dashboardWidgetOrder", value);
    }


    public static void setQuestionPlayerUrlTarget(String url) {
        setString("QuestionPlayerUrlTarget", url);
    }

    public static String getQuestionPlayerUrlTarget() {
        Log.d("QuestionPlayerUrlTarget", getString("QuestionPlayerUrlTarget", ""));

        return getString("QuestionPlayerUrlTarget", "");
    }

    public static void setQuestionPlayerUrlReplacement(String url) {
        setString("QuestionPlayerUrlReplacement", url);
    }

    public static String getQuestionPlayerUrlReplacement() {
        Log.d("QuestionPlayerUrlRep", getString("QuestionPlayerUrlReplacement", ""));
        return getString("QuestionPlayerUrlReplacement", "");
    }

    public static void setdashboardStatsEnable(boolean value) {
        setBool("dashboardStatsEnable", value);
    }

    public static void setdashboardGuidenceEnable(boolean value) {
        setBool("dashboardGuidenceEnable", value);
    }

    public static void setdashboardTargetEnable(boolean value) {
        setBool("dashboardTargetEnable", value);
    }

    public static void setdashboardScheduleEnable(boolean value) {
        setBool("dashboardScheduleEnable", value);
    }

    public static void setdashboardBadgeEnable(boolean value) {
        setBool("dashboardBadgeEnable", value);
    }

    public static void setdashboardTodayLessonPlanEnable(boolean value) {
        setBool("dashboardTodayLessonPlanEnable", value);
    }

    public static void setdashboardCourseStatusEnable(boolean value) {
        setBool("dashboardCourseStatusEnable", value);
    }

    public static void setdashboardBannerEnable(boolean value) {
        setBool("dashboardBannerEnable", value);
    }

    /**
     * Every dashboard widget flag defaults to enabled until its setter stores false.
     */
    public static boolean getdashboardStatsEnable() {
        return getBool("dashboardStatsEnable", true);
    }

    public static boolean getdashboardGuidenceEnable() {
        return getBool("dashboardGuidenceEnable", true);
    }

    public static boolean getdashboardTargetEnable() {
        return getBool("dashboardTargetEnable", true);
    }

    public static boolean getdashboardScheduleEnable() {
        return getBool("dashboardScheduleEnable", true);
    }

    public static boolean getdashboardBadgeEnable() {
        return getBool("dashboardBadgeEnable", true);
    }

    public static boolean getdashboardTodayLessonPlanEnable() {
        return getBool("dashboardTodayLessonPlanEnable", true);
    }

    public static boolean getdashboardCourseStatusEnable() {
        return getBool("dashboardCourseStatusEnable", true);
    }

    public static boolean getdashboardBannerEnable() {
        return getBool("dashboardBannerEnable", true);
    }

    public static void setTeacherDefaultClassroom(int value) {
        // The int is widened and stored as a long. The getter returns a long, and 0 when the key
        // is unset.
        setLong("defaultClassroom", value);
    }

    public static long getTeacherDefaultClassroom() {
        return getLong("defaultClassroom");
    }
}

/*
 * Gson model of the auth-info answer: the base addresses of the services the signed-in user can
 * reach, which UserAPI keeps in AppDelegate and saves. Gson fills the fields by name from the
 * JSON, so renaming one breaks its mapping.
 */
package com.drabetec.vcloud.Models;

public class MAuthInfoResult {
    public MAuthInfo authInfo;

    public static class MAuthInfo {
        public String ispUrl;
        public String newFrontEndUrl;
        public String mobilePlayerUrl;
        public String ecosystemUrl;
        public String ecosystemPlayerUrl;
        public String examSystemUrl;
        public String reportingSystemUrl;
        public String vMessageApiUrl;
        public String vNotifyApiUrl;
        public String badgeServiceUrl;
        public String fileServerUrl;
        public String contentSystemUrl;
        public String notificationUrl;
        public String vcloudSiteUrl;
        public String vcollabPlayerURL;
    }
}
